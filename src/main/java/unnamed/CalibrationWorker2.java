/*
 * Calibrates one light frame in place on a SwingWorker thread, working on an object array whose
 * index 1 holds the image. calibrate() loads or reuses the static bias, dark, flat and bad pixel
 * masters and analyses each one once per loaded file. It checks their size and bit depth against
 * the light and converts everything to normalized floats when any of it is float. It then starts
 * one of seven worker sets over row bands, chosen by which of bias, dark and flat are present, and
 * reruns them while an adaptive pedestal reacts to pixels clipping to 0; the pedestal level and
 * stage live in static fields that carry over from frame to frame. A bad pixel map pass and an
 * optional cosmetic pass for hot pixels and hot or cold columns follow, and the pedestal values
 * are written into the image object last. The calibration, map, stripe and scaling workers are
 * each constructed with this instance, which gives them its package-visible buffers, sizes and the
 * two final helper methods.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

/** Calibrates a light frame with a MasterBias, MasterDark, MasterFlat and Bad Pixel Map,
 * followed by an optional cosmetic correction of hot pixels and hot/cold columns.
 * The calibration itself is done by workers that each handle a band of rows.
 */
public class CalibrationWorker2 extends SwingWorker{
    
    /**
     * Read once when the class loads, from the first entry of the session names, and passed
     * unchanged to all four master loaders in calibrate().
     */
    final static String calibrationKey =  IntegrationController.sessionNames[0];
    /**
     * A null typed as an Object array; every master loader receives it in the same argument slot.
     */
    private static final Object[] nullArray = null;
    /**
     * Read once at class load from the first resample mode name and passed unchanged to every
     * master loader in calibrate().
     */
    private static final String processingTag = AstroPixelProcessor.resampleModes[0];
    
    /** kappa used by the hot pixel analysis */
    static float normalizationScale = 1.0f;

    /** Need to show the 8bits thing only once */
    private static boolean bitDepthWarningShown = false;
    
    /** Need to show the pedestal warning only once */
    private static boolean pedestalWarningShown = false;

    String label;

    /** the light frame image object, index 1 holds the image */
    Object[] imageData;

    /** path to the bias */
    private File biasFile;
    /** a pretty name for the bias */
    private String biasName;
    /** the loaded masterbias image object */
    public static Object[] masterBias;
    /** the last file of the bias we handled, if this is equal to the bias file
     * then no re-load, if new one was given then load a new one */
    public static File lastBiasFile;

    /** path to the dark */
    private File darkFile;
    /** a pretty name for the dark */
    private String darkName;
    /** the loaded masterdark image object */
    public static Object[] masterDark;
    /** the last file of the dark frame we handled, if this is equal to the dark file
     * then no re-load, if new one was given then load a new one */
    public static File lastDarkFile;

    /** path to the flat */
    private File flatFile;
    /** a pretty name for the flat */
    private String flatName;
    /** the loaded masterflat image object */
    public static Object[] masterFlat;
    /** the last file of the flat frame we handled, if this is equal to the flat file
     * then no re-load, if new one was given then load a new one */
    public static File lastFlatFile;
    /** the normalization values for all the channels of the flat */
    double[] flatChannelNorms;
    /** the maximum pixel value of the light frame */
    double normalizedLevel;
    
    /** path to the bad pixel map */
    private File badPixelFile;
    /** a pretty name for the bad pixel map */
    private String badPixelName;
    /** the loaded bad pixel map image object */
    public static Object[] masterBadPixelMap;
    /** the last file of the badpixelmap frame we handled, if this is equal to the badpixelmap file
     * then no re-load, if new one was given then load a new one */
    public static File lastBadPixelFile;
    /** bad pixel / correction map samples */
    int[] samplesBuffer;
    /** a level buffer */
    double[]  channelBuffer;
    /** number of pixels of the calibration frame */
    private int pixelCount;
    /** kernel for convolution of bpm */
    double[]   kernel;
    /** kernel center */
    private double kernelCenter;
    /** scale factor to map between unscaled and scaled domains of kernel */
    double kernelScale;
    /** kernel size */
    int kernelSize;
    /** half width of the kernel */
    int kernelHalfWidth;
    /** kernel sigma */
    private double kernelSigma;

    /** calibration frame width */
    int calibWidth;
    /** calibration frame height */
    int calibHeight;

    /** light frame width, height and number of bands */
    int lightWidth;
    /**
     * Light height; together with lightWidth it is the size every master must match exactly, and
     * the cosmetic stripes, maps and buffers are sized from it.
     */
    private int lightHeight;
    /**
     * Light band count. A value of 1 selects the mono cosmetic path, every per-band loop runs over
     * it, and the flat must supply exactly this many channel norms.
     */
    int lightBands;
    /** number of bands of the calibration frames */
    int biasBands;
    /**
     * Filled from each master right after it is loaded or reused, before that master's size check.
     */
    int darkBands;
    int flatBands;
    /**
     * badPixelBands decides how the map pass treats the light: a count equal to lightBands or
     * equal to 1 runs the per-band correction, and any other count skips it. The cosmetic pass
     * later overwrites it with the light's band count or with 1.
     */
    int badPixelBands;
    
    /** dark frame scaling on/off and the given dark scale factors */
    private boolean darkScalingEnabled;
    /**
     * The factors given to the constructor. When scaling is enabled and this is null, the bias and
     * dark branches compute new factors; otherwise this array is passed to the workers as it is,
     * possibly null.
     */
    private double[] darkScaleFactors;
    /** this contains the scale factors */
    private double[] scaleFactors;
    /** lower sigma */
    private double sigmaLow;
    /** upper sigma */
    private double sigmaHigh;
    /** Automatic correction of cold columns */
    private boolean   coldColumnEnabled;
    /** Automatic correction of hot columns */
    private boolean   hotColumnEnabled;
    /** Automatic correction of hot pixels */
    private boolean   hotPixelEnabled;
    /** kappa parameter for cold column correction */
    private float   coldColumnKappa;
    /** kappa parameter for hot column correction  */
    private float   hotColumnKappa;
    /** kappa parameter for hot pixel correction  */
    private float  hotPixelKappa;
    /**  bins for cosmetic correction */
    float[][]   coldColumnSamples;
    /**  bins for cosmetic correction */
    float[][]   hotColumnSamples;
    /**  samples for cosmetic correction */
    double[]    monoSamples;
    /** hot pixel counter */
    private int  hotPixelCount;
    /** adaptive data pedestal */
    boolean adaptivePedestal;
    /**
     * Static, so one level is shared by all instances and survives from one frame to the next. It
     * is cleared when the pedestal is off or a new bias, dark or flat is loaded, raised to 24
     * times a master scale estimate when clipping is detected, and finally written into the image
     * object, once scaled by pedestalScale and once unscaled.
     */
    static double pedestalLevel;
    /** clipped counter to activate the adaptive data pedestal */
    private int clippedCount;
    /** is the data pedestal active or not ? */
    boolean pedestalActive;
    /** stage of the adaptive pedestal, 1 after raising it, 2 after checking it */
    private static int pedestalStage;
    /** the initial number of clipped pixels */
    private long initialClipCount;
    /** the number of clipped pixels with the adaptive pedestal present */
    private long clipCountWithPedestal;
    /** a ratio between initial clipped pixels with no pedestal and with an adaptive pedestal present */
    private float clipRatio;
    /** the calibration border sizes */
    private int[] calibrationBorders;
    /**
     * Together with the three fields below, the end coordinates of the calibration rectangle, set
     * in calibrate() from the four border sizes; clampAndCount counts a clipped pixel only
     * strictly inside this rectangle.
     */
    private int borderLeft;
    private int borderTop;
    private int borderRight;
    /**
     * borderBottom follows the same rule as borderRight: the top border plus the height left after
     * removing both vertical borders.
     */
    private int borderBottom;
    
    /** this is true if incoming data is 32 bits */
    private boolean is32Bit = false;
    
    /** pedestal scale */
    private double pedestalScale;

    /** the dark scale factors used */
    public double[] getScaleFactors(){
        // Stays null until calibrate() runs one of the two branches with both bias and dark; there
        // it becomes the caller's factors, or newly computed ones when scaling was on and none
        // were given.
        return scaleFactors;
    }

    /** see if there are calibration files for the given light frame & otherwise return null */
    public static Object[] findCalibrationDetails(File file){
        // Without a details table there is nothing to search, so the method returns before logging
        // anything.
        if(IntegrationController.calibrationDetails == null) return null;
        ConsolePanel.writeLine("2) CALIBRATE: trying to find calibration details of light frame: " + file);
        // A linear scan over the table rows; only the first row whose column 0 equals the file is
        // used, because the loop breaks after handling it. With no matching row the result stays
        // null and no found or not-found line is logged.
        int nRows = IntegrationController.calibrationDetails.length;
        Object[] calibrationFiles = null;
        for(int i=0; i< nRows; ++i){
            // check if calibration available
            if(!file.equals((File) IntegrationController.calibrationDetails[i][0])) continue;
            // get files
            calibrationFiles = new Object[11];
            // All eleven columns of the matching row are copied into the result. Columns 1, 3, 5
            // and 7 are the master files logged below, column 9 the dark scaling flag, and column
            // 10 any stored dark factors.
            calibrationFiles[0] = IntegrationController.calibrationDetails[i][0];
            calibrationFiles[1] = IntegrationController.calibrationDetails[i][1];
            calibrationFiles[2] = IntegrationController.calibrationDetails[i][2];
            calibrationFiles[3] = IntegrationController.calibrationDetails[i][3];
            calibrationFiles[4] = IntegrationController.calibrationDetails[i][4];
            calibrationFiles[5] = IntegrationController.calibrationDetails[i][5];
            calibrationFiles[6] = IntegrationController.calibrationDetails[i][6];
            calibrationFiles[7] = IntegrationController.calibrationDetails[i][7];
            calibrationFiles[8] = IntegrationController.calibrationDetails[i][8];
            calibrationFiles[9] = IntegrationController.calibrationDetails[i][9];
            calibrationFiles[10] = IntegrationController.calibrationDetails[i][10];
            // show becomes true as soon as any of the four master files is present, which picks
            // the found or the not-found wording at the end.
            boolean show = false;
            String callingText = "";
            if(IntegrationController.calibrationDetails[i][1] != null){
                show = true;
                callingText += "2) CALIBRATE: Master Bias : " + ((File) IntegrationController.calibrationDetails[i][1]).toString() + System.lineSeparator();
            }
            if(IntegrationController.calibrationDetails[i][3] != null){
                show = true;
                // The scaling flag in column 9 is only read when a dark file is present in column
                // 3, and it only changes the log text here.
                boolean enabled = (Boolean) IntegrationController.calibrationDetails[i][9];
                if(enabled){
                    callingText += "2) CALIBRATE: Master Dark : " + ((File) IntegrationController.calibrationDetails[i][3]).toString() + " applying dark frame scaling..." + System.lineSeparator();
                    // not yet calculated
                    if(IntegrationController.calibrationDetails[i][10] == null){
                        // A null column 10 means no factors were stored for this frame yet; the
                        // text only announces that they will be calculated.
                        callingText += "2) CALIBRATE: calculating dark scale factor... " + System.lineSeparator();
                    }else{
                        double[] factors = (double[]) IntegrationController.calibrationDetails[i][10];
                        // A third factor is derived for the log as f0 + 2*f1*(f3 - f2). Example:
                        // factors 1.0, 0.05, 0.4 and 0.6 give 1.0 + 2*0.05*(0.6 - 0.4) = 1.02. The
                        // stored array itself is not changed.
                        double factor3 = factors[0] + 2.0 * factors[1] * (factors[3] - factors[2]);
                        callingText += "2) CALIBRATE: using previously found dark scale factors: " + System.lineSeparator() +
                        "2) CALIBRATE: scale_1 : " + ScientificFormat.formatFixedWidth(factors[0], 10) + System.lineSeparator() +
                        "2) CALIBRATE: scale_2 : " + ScientificFormat.formatFixedWidth(factors[1], 10) + System.lineSeparator() +
                        "2) CALIBRATE: scale_3 : " + ScientificFormat.formatFixedWidth(factor3, 10) + System.lineSeparator();
                    }
                }else{
                    callingText += "2) CALIBRATE: Master Dark : " + ((File) IntegrationController.calibrationDetails[i][3]).toString() + System.lineSeparator();
                }
            }
            if(IntegrationController.calibrationDetails[i][5] != null){
                show = true;
                callingText += "2) CALIBRATE: Master Flat : " + ((File) IntegrationController.calibrationDetails[i][5]).toString() + System.lineSeparator();
            }
            if(IntegrationController.calibrationDetails[i][7] != null){
                show = true;
                callingText += "2) CALIBRATE: Bad Pixel Map : " + ((File) IntegrationController.calibrationDetails[i][7]).toString() + System.lineSeparator();
            }
            if(show == true){
                // The header line is prepended only after every master has been checked, so the
                // whole report reaches the console as one block.
                callingText = "2) CALIBRATE: found calibration masters for light frame: " + file + System.lineSeparator() + callingText;
            }else{
                // A matching row without any master files still returns the full eleven-element
                // array; only the log wording differs from the found case.
                callingText = "2) CALIBRATE: DID NOT FIND calibration masters for light frame: " + file;
            }
            ConsolePanel.writeLine(callingText);
            break;
        }
        // Null means no row matched, or there was no table; otherwise the copied row is returned.
        return calibrationFiles;
    }
    
    /** show a warning that we have 8bits data */
    private static void showEightBitWarning(){
        // The dialog text is assembled with the platform line separator, so the message keeps its
        // line breaks on every system.
        String header = "To be able to perform accurate data calibration," + System.lineSeparator() +
        "you will need to provide 16bits or 32bits data to APP." + System.lineSeparator() +
        System.lineSeparator() +
        "8bits data will not work, it will lead to very bad and strange results." + System.lineSeparator() +
        System.lineSeparator() +
        "Please make sure that your capture software or camera stores the captured data in 16 or 32 bits format." + System.lineSeparator() +
        System.lineSeparator() +
        "APP will now abort data calibration...";
        // The title appears both as the dialog title and as the first line inside the text area.
        String title = "CRITICAL WARNING: data is only 8bits, APP will NOT perform data calibration...";
        String warningString = title + System.lineSeparator() + System.lineSeparator() + header;
        // setup the message area
        JTextArea warningMessage = new JTextArea();
        warningMessage.setFont(AstroPixelProcessor.messageFont);
        warningMessage.setBackground(Color.DARK_GRAY);
        warningMessage.setForeground(new Color(204, 255, 255));
        warningMessage.setText(warningString);
        // showMessageDialog is modal, so the calling worker thread waits here until the user
        // closes the dialog; calibrate() then returns without calibrating.
        JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, warningMessage, title, JOptionPane.WARNING_MESSAGE, AstroPixelProcessor.dialogIcon);
    }
    
    /** show a warning that we really could have a problem */
    private static void showPedestalWarning(long noPedestalCount, long pedestalCount){
        // Logs the current static pedestal level and the number of pixels still clipping before
        // the dialog opens, so the console keeps a record after the one-time dialog is gone.
        String debugString = "2) CALIBRATE: Adaptive Data Pedestal : set at: " + ScientificFormat.formatFixedWidth(pedestalLevel, 10) + System.lineSeparator() +
        "2) CALIBRATE: Adaptive Data Pedestal : still " + pedestalCount + " pixels are clipping to 0 with it!!!";
        ConsolePanel.writeLine(debugString);
        // The two counts in the text are the clipped counts from the pass without the pedestal and
        // from the pass with it, passed in by calibrate().
        String header = "This is only a warning that you might have a serious data problem." + System.lineSeparator() +
        "You can safely continue processing your data and this warning is only shown once." + System.lineSeparator() +
        System.lineSeparator() +
        "Despite having enabled an adaptive pedestal on your data," + System.lineSeparator() +
        "to prevent the clipping of pixels to a value of 0," + System.lineSeparator() +
        pedestalCount +" pixels are still clipping to 0 while using the adaptive pedestal." + System.lineSeparator() +
        "Without the pedestal, " + noPedestalCount +" pixels were clipping to 0." + System.lineSeparator() +
        System.lineSeparator() +
        "This might be a serious data issue which you want to solve," + System.lineSeparator() +
        "because it could lead to a problem with your integrated data." + System.lineSeparator() +
        System.lineSeparator() +
        "It is caused by either:" + System.lineSeparator() +
        System.lineSeparator() +
        "1) your data is underexposed. If your setup allows it, try to expose longer." + System.lineSeparator() +
        System.lineSeparator() +
        "2) your bias/MasterBias/dark/MasterDark frame(s) are not compatible" + System.lineSeparator() +
        "   with your lights due to having a different sensor offset/pedestal." + System.lineSeparator() +
        System.lineSeparator() +
        "3) you have a light leakage in your optical train so your bias/dark frames are not good.";
        String title = "WARNING: you might have a serious data issue!";
        String warningString = title + System.lineSeparator() + System.lineSeparator() + header;
        // setup the message area
        JTextArea warningMessage = new JTextArea();
        warningMessage.setFont(AstroPixelProcessor.messageFont);
        warningMessage.setBackground(Color.DARK_GRAY);
        warningMessage.setForeground(new Color(204, 255, 255));
        warningMessage.setText(warningString);
        // Modal like the 8-bit warning, so the calling thread pauses in the middle of the pedestal
        // loop until the dialog is closed.
        JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, warningMessage, title, JOptionPane.WARNING_MESSAGE, AstroPixelProcessor.dialogIcon);
    }
    
    /** constructor */
    public CalibrationWorker2(Object[] imageDataa, File biasfile, String biasname, File darkfile, String darkname, File flatfile, String flatname, File badpixelfile,
    String badpixelname, boolean darkScalingEnabled, double[] darkScaleFactors, String labelA, double sigmaLow, double sigmaHigh, boolean adaptivePedestal,
    boolean coldColumnEnabled, double coldColumnKappa, boolean hotColumnEnabled, double hotColumnKappa, boolean hotPixelEnabled, double hotPixelKappa, double pedestalScale){
        // the lightframe
        this.imageData      = imageDataa;
        // Both pedestal slots are zeroed first, so a run that is cancelled or stopped by a failed
        // check leaves 0.0 there rather than an earlier value; calibrate() only writes them at its
        // very end.
        this.imageData[48] = 0.0;
        this.imageData[49] = 0.0;
        // the bias frame
        this.biasFile = biasfile;
        // The bias file and name go to the loader in calibrate(); a null file means no bias step.
        this.biasName = biasname;
        // the dark frame
        this.darkFile = darkfile;
        this.darkName = darkname;
        // the flat frame
        this.flatFile = flatfile;
        this.flatName = flatname;
        // the bad pixel map
        this.badPixelFile = badpixelfile;
        this.badPixelName = badpixelname;
        // dark scaling enabled ?
        this.darkScalingEnabled = darkScalingEnabled;
        // Kept as given; a null array combined with enabled scaling later triggers computing new
        // factors.
        this.darkScaleFactors = darkScaleFactors;
        // Stored as given; calibrate() does not read it.
        this.label        = labelA;
        this.sigmaLow = sigmaLow;
        this.sigmaHigh = sigmaHigh;
        // adaptive pedestal
        this.adaptivePedestal = adaptivePedestal;
        // without a MasterBias or MasterDark the adaptive pedestal is disabled
        if((this.adaptivePedestal==true) && (this.darkFile == null) && (this.biasFile == null)){
            // Sizing the pedestal needs the scale estimates of a bias or dark master, so without
            // either of them the adaptive pedestal is switched off here.
            this.adaptivePedestal = false;
            ConsolePanel.writeLine("2) CALIBRATE: Adaptive Data Pedestal: is disabled, no MasterBias or MasterDark present");
        }
        // enabled/disabled
        String pedEnables = "enabled";
        if(this.adaptivePedestal == false){
            pedEnables = "disabled";
        }
        ConsolePanel.writeLine("2) CALIBRATE: Adaptive Data Pedestal: " + pedEnables);
        if(this.adaptivePedestal == true){
            // An enabled pedestal keeps the static level from an earlier frame, and the log shows
            // that carried-over value.
            ConsolePanel.writeLine("2) CALIBRATE: Adaptive Data Pedestal set at: " + ScientificFormat.formatFixedWidth(pedestalLevel, 10));
        } else {
            // A disabled pedestal clears the shared static level and stage, which also affects
            // later instances.
            pedestalLevel = 0.0;
            pedestalStage = 0;
        }
        // the pedestal scale
        this.pedestalScale = pedestalScale;
        // A zero scale would store 0 in the scaled pedestal slot, so it is replaced by 1.0; every
        // other value passes through unchanged.
        if(this.pedestalScale == 0.0) this.pedestalScale = 1.0;
        // border sizes
        this.calibrationBorders = (int[]) this.imageData[15];
        // final setup
        this.pedestalActive = false;
        // The pedestal starts active when a level survives from an earlier frame, so the rerun
        // logic in calibrate() needs no extra pass to switch it on.
        if(pedestalLevel != 0.0) this.pedestalActive = true;
        /** Automatic correction of cold columns */
        this.coldColumnEnabled = coldColumnEnabled;
        // The three kappa values arrive as doubles and are kept as floats, the type the column
        // thresholds are computed in.
        this.coldColumnKappa = (float) coldColumnKappa;
        /** Automatic correction of hot columns */
        this.hotColumnEnabled = hotColumnEnabled;
        this.hotColumnKappa = (float) hotColumnKappa;
        /** Automatic correction of hot pixels */
        this.hotPixelEnabled = hotPixelEnabled;
        // A hot pixel kappa is kept even when hot pixel correction is off; the cosmetic pass
        // copies it into normalizationScale whenever that pass runs.
        this.hotPixelKappa = (float) hotPixelKappa;
    }

    /** calibrate */
    protected Void calibrate(){
        // test for cancelled
        if(isCancelled() == true){
            // A cancel before any work returns with the image untouched; only the two pedestal
            // slots were zeroed by the constructor.
            return null;
        }
        // Progress steps 1, 5, 10, 20 and 25 mark the loading stages; the worker passes then map
        // their own progress onto 25 to 95.
        setProgress(1);

        // make a copy of data
        Object[][] filesAnalysisTable = MatrixOperations.copy(IntegrationController.frameRows);

        // now get raster size of light frame
        lightWidth = ((BufferedImage) this.imageData[1]).getRaster().getWidth();
        // Every master must match this width and height exactly, or calibration stops with a
        // dialog before the image is changed.
        lightHeight = ((BufferedImage) this.imageData[1]).getRaster().getHeight();
        // lightBands also decides, much later, whether the mono or the multi-band cosmetic path
        // runs.
        lightBands = ((BufferedImage) this.imageData[1]).getRaster().getNumBands();

        // get the borders
        this.borderLeft = this.calibrationBorders[0];
        // The border array is read as left, right, top and bottom at indices 0 to 3; left and top
        // are kept as they are, and right and bottom are turned into end coordinates below.
        this.borderTop = this.calibrationBorders[2];
        // the calibration region excluding the borders
        int lightWidth2 = lightWidth - this.borderLeft - this.calibrationBorders[1];
        // Example: height 3000 with top 5 and bottom 15 gives an inner height of 2980 and
        // borderBottom 2985, so clampAndCount counts rows 6 to 2984.
        int lightHeight2 = lightHeight - this.borderTop - this.calibrationBorders[3];
        // Example: width 4000 with left 10 and right 20 gives an inner width of 3970 and
        // borderRight 3980, so columns 11 to 3979 are counted.
        this.borderRight = this.borderLeft + lightWidth2;
        this.borderBottom = this.borderTop + lightHeight2;
        // identity matrix for the loaders
        double[][] identityMatrix = new double[3][3];
        // The same 3x3 identity matrix is passed twice to each of the four master loaders.
        identityMatrix[0][0] = 1.0;
        identityMatrix[1][1] = 1.0;
        identityMatrix[2][2] = 1.0;

        // we may need this
        ImageDataConverter conv1 = null;

        // the normalized level
        normalizedLevel = StatisticsUtils.maxPixelValue(imageData);

        // analyse bias master frame
        if(biasFile != null){
            // if new file actually loads ...
            if(biasFile != lastBiasFile){
                // clean
                masterBias = null;

                // This reload is reached only for a different File object, because the test above
                // compares references: passing the same File object again reuses the static
                // master, while a new File for the same path loads it again. Reloading also clears
                // the shared pedestal level, flag and stage, because the level is sized from the
                // estimates of a master.
                pedestalLevel = 0.0;
                this.pedestalActive = false;
                if(this.adaptivePedestal == true){
                    // Logged only with the adaptive pedestal on, although the level and stage are
                    // cleared either way.
                    ConsolePanel.writeLine("2) CALIBRATE: Adaptive Data Pedestal re-initialized at: 0");
                }
                pedestalStage = 0;
                // load bias
                String bayerPattern = AstroPixelProcessor.demosaicPatternComboBox.getItemAt(AstroPixelProcessor.demosaicPatternComboBox.getSelectedIndex());
                boolean forceBayer = false;
                if(AstroPixelProcessor.forceCfaCheckBox.isSelected()) forceBayer = true;
                GeneralImageLoader biasW = new GeneralImageLoader(biasName, "rawLinearImage", true, biasFile, 1.0, 1.0, 1.0, false, calibrationKey, bayerPattern, forceBayer, false, false,
                null, null, false, null, null, false, null, null, false, null, null, false, null, 0, nullArray, processingTag, null, false, false, false, 1.0, 1.0, null,
                false, IntegrationController.noFlatBlur, null, null, null, "getComposition", false, 0.0, AstroPixelProcessor.frameTypes[9], false, null, false, identityMatrix, identityMatrix,
                false, 1.0, false, 1.0, false, 1.0);
                // execute() hands the loader to the SwingWorker thread pool; this worker then
                // polls it every millisecond, cancelling the loader and returning null as soon as
                // this worker is cancelled.
                biasW.execute();
                while(!biasW.isDone()){
                    try{Thread.sleep(1);} catch (InterruptedException e){}
                    if(isCancelled() == true){
                        biasW.cancel(true);
                        return null;
                    }
                }
                try{
                    // A failed or cancelled load cancels this worker; masterBias stays null and
                    // lastBiasFile keeps its old value, so the next run loads the file again.
                    masterBias = (Object[]) biasW.get();
                } catch (InterruptedException e) {
                    this.cancel(true);
                } catch (ExecutionException e) {
                    this.cancel(true);
                } catch (CancellationException e){
                    this.cancel(true);
                }
                if(isCancelled() == true){
                    return null;
                }
            }

            // check if we have the location and scale estimates
            boolean analyse1 = (masterBias[39] == null) | (masterBias[40] == null) | (masterBias[41] == null);
            // The three estimate arrays at indices 39, 40 and 41 are stored inside the master
            // itself, so a reused master skips this analysis; one missing array is enough to redo
            // all three.
            if(analyse1 == true){
                String bayerPattern = AstroPixelProcessor.demosaicPatternComboBox.getItemAt(AstroPixelProcessor.demosaicPatternComboBox.getSelectedIndex());
                boolean forceBayer = false;
                if(AstroPixelProcessor.forceCfaCheckBox.isSelected()) forceBayer = true;
                ConsolePanel.writeLine("2) CALIBRATE: analysing MasterBias...");
                // find calibration files in the files analysis table
                String forceBayerString = "no";
                // Defaults used when no table row matches the bias: no forced CFA, with RGGB as
                // the pattern.
                String cfaPatternString = "RGGB";
                String imgFileName = biasFile.toString();
                for(int i=0; i< filesAnalysisTable.length; ++i){
                    // A matching row is a bias-type row, after normalizeFilter, whose file path
                    // string equals the bias path; its column 15 gives the CFA setting, and the
                    // first match wins.
                    if(IntegrationController.normalizeFilter(((String) filesAnalysisTable[i][1]).toString()).equals(AstroPixelProcessor.frameTypes[9])){
                        if(imgFileName.equals(((File) filesAnalysisTable[i][2]).toString())){
                            forceBayerString = (String) filesAnalysisTable[i][15];
                            break;
                        }
                    }
                }
                // if not set yet, test for forcebayer
                if(!forceBayerString.equals("no") && !forceBayerString.equals("yes")){
                    // Column 15 holds no, yes or a pattern name, and a pattern name means forced
                    // CFA with that pattern. Example: GBRG gives forceBayerString yes and
                    // cfaPatternString GBRG, while a plain yes keeps RGGB.
                    cfaPatternString = forceBayerString;
                    forceBayerString = "yes";
                }
                if(forceBayer == true){
                   // The checkbox overrides the table: forced CFA with the pattern from the combo
                   // box, except that the combo's first entry becomes RGGB.
                   forceBayerString = "yes";
                   cfaPatternString = bayerPattern;
                   if(cfaPatternString.equals(AstroPixelProcessor.bayerPatterns[0])) cfaPatternString = "RGGB";
                }
                if(isCancelled() == true){
                    return null;
                }
                // start analysis worker
                NoiseAnalysisWorker anaW = new NoiseAnalysisWorker(masterBias, forceBayerString, cfaPatternString);
                // The analysis runs on the shared noise pool and is polled every millisecond, like
                // the loader.
                IntegrationController.noisePool.submit(anaW);
                while(!anaW.isDone()){
                    try{Thread.sleep(1);} catch (InterruptedException e){}
                    if(isCancelled() == true){
                        anaW.cancel(true);
                        return null;
                    }
                }
                Object[][] table = null;
                try{
                    table = (Object[][]) anaW.get();
                } catch (InterruptedException e) {
                    this.cancel(true);
                } catch (ExecutionException e) {
                    this.cancel(true);
                } catch (CancellationException e){
                    this.cancel(true);
                }
                // set data, location and scale estimates
                double[] estimates = new double[table.length];
                double[] scaleEstimates = new double[table.length];
                double[] noiseEstimates = new double[table.length];
                for(int i=0; i< table.length; ++i){
                    // Each table row describes one channel; its columns 1, 2 and 3 become the
                    // three arrays stored at indices 39, 40 and 41. Index 39 later feeds the bias
                    // and dark comparison and dark scaling, and index 40 sizes the pedestal.
                    estimates[i] = (Double) table[i][1];
                    scaleEstimates[i] = (Double) table[i][2];
                    noiseEstimates[i] = (Double) table[i][3];
                }
                masterBias[39] = estimates;
                masterBias[40] = scaleEstimates;
                masterBias[41] = noiseEstimates;
                ConsolePanel.writeLine("2) CALIBRATE: MasterBias analysed");
            }
            // test for cancelled
            if(isCancelled() == true){
                return null;
            }
            // keep last file, calibration is faster for multiple runs !!!
            lastBiasFile = biasFile;
            // set master raster size of bias
            calibWidth = ((BufferedImage) masterBias[1]).getWidth();
            // calibWidth and calibHeight are overwritten by each master in turn; because each must
            // equal the light, they end up as the light's size whenever any master is present.
            // With no master at all they stay 0 until the cosmetic pass sets them.
            calibHeight = ((BufferedImage) masterBias[1]).getHeight();
            this.biasBands = ((BufferedImage) masterBias[1]).getRaster().getNumBands();
            // check dimensions of image are the same
            pixelCount = calibWidth * calibHeight;
            // Both sides of the single | are evaluated, with the same result as ||. A mismatch
            // ends calibration before the image is touched.
            if(((calibWidth != lightWidth) |  (calibHeight != lightHeight))){
                JTextArea warning = new JTextArea();
                warning.append(" Bias calibration is not possible due to different frame dimensions" + System.lineSeparator());
                warning.append(" the light to be calibrated has a dimension of: " + lightWidth + " x " + lightHeight + System.lineSeparator());
                warning.append(" the calibration frame has a dimension of: " + calibWidth + " x " + calibHeight + System.lineSeparator());
                new WarningDialog().showWarning(warning);
                return null;
            }
        }

        // test for cancelled
        if(isCancelled() == true){
            return null;
        }
        // 5% done
        setProgress(5);

        // analyse dark master frame
        if(darkFile != null){
            // if new file actually loads ...
            if(darkFile != lastDarkFile){
                // clean
                masterDark = null;

                // A new dark File object clears the shared pedestal state exactly as a new bias
                // does.
                pedestalLevel = 0.0;
                this.pedestalActive = false;
                if(this.adaptivePedestal == true){
                    ConsolePanel.writeLine("2) CALIBRATE: Adaptive Data Pedestal re-initialized at: 0");
                }
                pedestalStage = 0;
                // load dark
                String bayerPattern = AstroPixelProcessor.demosaicPatternComboBox.getItemAt(AstroPixelProcessor.demosaicPatternComboBox.getSelectedIndex());
                boolean forceBayer = false;
                if(AstroPixelProcessor.forceCfaCheckBox.isSelected()) forceBayer = true;
                GeneralImageLoader darkW = new GeneralImageLoader(darkName, "rawLinearImage", true, darkFile, 1.0, 1.0, 1.0, false, calibrationKey, bayerPattern, forceBayer, false, false,
                null, null, false, null, null, false, null, null, false, null, null, false, null, 0, nullArray, processingTag, null, false, false, false, 1.0, 1.0, null,
                false, IntegrationController.noFlatBlur, null, null, null, "getComposition", false, 0.0, AstroPixelProcessor.frameTypes[8], false, null, false, identityMatrix, identityMatrix,
                false, 1.0, false, 1.0, false, 1.0);
                darkW.execute();
                while(!darkW.isDone()){
                    try{Thread.sleep(1);} catch (InterruptedException e){}
                    if(isCancelled() == true){
                        darkW.cancel(true);
                        return null;
                    }
                }
                try{
                    // On failure masterDark stays null and lastDarkFile keeps its old value, so
                    // the file is loaded again on the next run.
                    masterDark = (Object[]) darkW.get();
                } catch (InterruptedException e) {
                    this.cancel(true);
                } catch (ExecutionException e) {
                    this.cancel(true);
                } catch (CancellationException e){
                    this.cancel(true);
                }
                if(isCancelled() == true){
                    return null;
                }
            }

            // check if we have the location and scale estimates
            boolean analyse1 = (masterDark[39] == null) | (masterDark[40] == null) | (masterDark[41] == null);
            // Dark estimates follow the same once-per-master rule as the bias; the dark's index 41
            // later feeds dark scaling, and its index 40 sizes the pedestal in most branches.
            if(analyse1 == true){
                String bayerPattern = AstroPixelProcessor.demosaicPatternComboBox.getItemAt(AstroPixelProcessor.demosaicPatternComboBox.getSelectedIndex());
                boolean forceBayer = false;
                if(AstroPixelProcessor.forceCfaCheckBox.isSelected()) forceBayer = true;
                ConsolePanel.writeLine("2) CALIBRATE: analysing MasterDark...");
                // find calibration files in the files analysis table
                String forceBayerString = "no";
                String cfaPatternString = "RGGB";
                String imgFileName = darkFile.toString();
                // Unlike the bias search, this one also checks for cancellation on every table
                // row.
                if(isCancelled() == true){
                    return null;
                }
                for(int i=0; i< filesAnalysisTable.length; ++i){
                    if(isCancelled() == true){
                        return null;
                    }
                    // Matches a dark-type row by path string; its column 15 decides the CFA
                    // handling for the noise analysis.
                    if(IntegrationController.normalizeFilter(((String) filesAnalysisTable[i][1]).toString()).equals(AstroPixelProcessor.frameTypes[8])){
                        if(imgFileName.equals(((File) filesAnalysisTable[i][2]).toString())){
                            forceBayerString = (String) filesAnalysisTable[i][15];
                            break;
                        }
                    }
                }
                // if not set yet, test for forcebayer
                if(!forceBayerString.equals("no") && !forceBayerString.equals("yes")){
                    cfaPatternString = forceBayerString;
                    forceBayerString = "yes";
                }
                if(forceBayer == true){
                   forceBayerString = "yes";
                   cfaPatternString = bayerPattern;
                   if(cfaPatternString.equals(AstroPixelProcessor.bayerPatterns[0])) cfaPatternString = "RGGB";
                }
                if(isCancelled() == true){
                    return null;
                }
                // start analysis worker
                NoiseAnalysisWorker anaW = new NoiseAnalysisWorker(masterDark, forceBayerString, cfaPatternString);
                // The dark's analysis uses the same noise pool and the same result table layout as
                // the bias.
                IntegrationController.noisePool.submit(anaW);
                while(!anaW.isDone()){
                    try{Thread.sleep(1);} catch (InterruptedException e){}
                    if(isCancelled() == true){
                        anaW.cancel(true);
                        return null;
                    }
                }
                Object[][] table = null;
                try{
                    table = (Object[][]) anaW.get();
                } catch (InterruptedException e) {
                    this.cancel(true);
                } catch (ExecutionException e) {
                    this.cancel(true);
                } catch (CancellationException e){
                    this.cancel(true);
                }
                // set data, location and scale estimates
                double[] estimates = new double[table.length];
                double[] scaleEstimates = new double[table.length];
                double[] noiseEstimates = new double[table.length];
                for(int i=0; i< table.length; ++i){
                    estimates[i] = (Double) table[i][1];
                    scaleEstimates[i] = (Double) table[i][2];
                    noiseEstimates[i] = (Double) table[i][3];
                }
                masterDark[39] = estimates;
                masterDark[40] = scaleEstimates;
                masterDark[41] = noiseEstimates;
                ConsolePanel.writeLine("2) CALIBRATE: MasterDark analysed");
            }

            // With both masters present, their per-channel location estimates are compared; a bias
            // at or above 1.02 times the dark only logs a warning and never stops calibration.
            // Example: bias 0.0105 against dark 0.0100 gives 0.0105 >= 0.0102, so that channel is
            // reported.
            if(darkFile != null && biasFile != null){
                double[] estimatesBias = (double[]) masterBias[39];
                double[] estimatesDark = (double[]) masterDark[39];
                int limit = estimatesBias.length;
                // The loop runs over the bias channel count and reads the dark array at the same
                // positions.
                for(int i=0; i< limit; ++i){
                    if(estimatesBias[i] >= 1.02 * estimatesDark[i]){
                        ConsolePanel.writeLine("2) CALIBRATE: WARNING !!! we have detected a possible sensor offset issue between the MasterBias and the Masterdark !" + System.lineSeparator() +
                        "2) CALIBRATE: WARNING !!! the MasterBias has a median value of: " + ScientificFormat.formatFixedWidth(estimatesBias[i], 10) + " for channel " + (i+1) + System.lineSeparator() +
                        "2) CALIBRATE: WARNING !!! the MasterDark has a median value of: " + ScientificFormat.formatFixedWidth(estimatesDark[i], 10) + " for channel " + (i+1) + System.lineSeparator() +
                        "2) CALIBRATE: WARNING !!! normally, the median value of the MasterDark should be the same or larger than the median value of the MasterBias" + System.lineSeparator() +
                        "2) CALIBRATE: WARNING !!! because a dark should always contain the entire bias signal plus the dark current and possible amp glow signals" + System.lineSeparator() +
                        "2) CALIBRATE: WARNING !!! some CMOS sensors however exhibit this behaviour due to CMOS technology.");
                    }
                }
            }
            // keep last file, calibration is faster for multiple runs !!!
            lastDarkFile = darkFile;
            // set master raster size of dark
            calibWidth = ((BufferedImage) masterDark[1]).getWidth();
            // From here calibWidth and calibHeight hold the dark's size, replacing the bias
            // values.
            calibHeight = ((BufferedImage) masterDark[1]).getHeight();
            this.darkBands = ((BufferedImage) masterDark[1]).getRaster().getNumBands();
            // check dimensions of image are the same
            pixelCount = calibWidth * calibHeight;
            // A dark whose size differs from the light stops the run even when the bias matched.
            if(((calibWidth != lightWidth) |  (calibHeight != lightHeight))){
                JTextArea warning = new JTextArea();
                warning.append(" Dark calibration is not possible due to different frame dimensions" + System.lineSeparator());
                warning.append(" the light to be calibrated has a dimension of: " + lightWidth + " x " + lightHeight + System.lineSeparator());
                warning.append(" the calibration frame has a dimension of: " + calibWidth + " x " + calibHeight + System.lineSeparator());
                new WarningDialog().showWarning(warning);
                return null;
            }
        }

        // test for cancelled
        if(isCancelled() == true){
            return null;
        }
        // 10% done
        setProgress(10);

        // now check the flat master frame
        if(flatFile != null){
            // if new file actually loads ...
            if(flatFile != lastFlatFile){
                // clean
                masterFlat = null;

                // A new flat File object also clears the shared pedestal level and stage, and its
                // loader gets the flat frame type.
                pedestalLevel = 0.0;
                this.pedestalActive = false;
                if(this.adaptivePedestal == true){
                    ConsolePanel.writeLine("2) CALIBRATE: Adaptive Data Pedestal re-initialized at: 0");
                }
                pedestalStage = 0;
                // load flat
                String bayerPattern = AstroPixelProcessor.demosaicPatternComboBox.getItemAt(AstroPixelProcessor.demosaicPatternComboBox.getSelectedIndex());
                boolean forceBayer = false;
                if(AstroPixelProcessor.forceCfaCheckBox.isSelected()) forceBayer = true;
                GeneralImageLoader flatW = new GeneralImageLoader(flatName, "rawLinearImage", true, flatFile, 1.0, 1.0, 1.0, false, calibrationKey, bayerPattern, forceBayer, false, false,
                null, null, false, null, null, false, null, null, false, null, null, false, null, 0, nullArray, processingTag, null, false, false, false, 1.0, 1.0, null,
                false, IntegrationController.noFlatBlur, null, null, null, "getComposition", false, 0.0, AstroPixelProcessor.frameTypes[7], false, null, false, identityMatrix, identityMatrix,
                false, 1.0, false, 1.0, false, 1.0);
                flatW.execute();
                while(!flatW.isDone()){
                    try{Thread.sleep(1);} catch (InterruptedException e){}
                    if(isCancelled() == true){
                        flatW.cancel(true);
                        return null;
                    }
                }
                try{
                    // masterFlat stays null after a failed load, and lastFlatFile is left
                    // unchanged.
                    masterFlat = (Object[]) flatW.get();
                } catch (InterruptedException e) {
                    this.cancel(true);
                } catch (ExecutionException e) {
                    this.cancel(true);
                } catch (CancellationException e){
                    this.cancel(true);
                }
                if(isCancelled() == true){
                    return null;
                }
            }
            // check if we have the mean per channel estimates
            if(masterFlat[5] == null){
                // The flat's only cached analysis is index 5, its per-channel means; once computed
                // they are stored back into the static master and reused on later runs.
                String bayerPattern = AstroPixelProcessor.demosaicPatternComboBox.getItemAt(AstroPixelProcessor.demosaicPatternComboBox.getSelectedIndex());
                boolean forceBayer = false;
                if(AstroPixelProcessor.forceCfaCheckBox.isSelected()) forceBayer = true;
                ConsolePanel.writeLine("2) CALIBRATE: analysing MasterFlat for normalization of flat-field correction...");
                if(isCancelled() == true){
                    return null;
                }
                // find calibration files in the files analysis table
                String forceBayerString = "no";
                String cfaPatternString = "RGGB";
                String imgFileName = flatFile.toString();
                for(int i=0; i< filesAnalysisTable.length; ++i){
                    if(isCancelled() == true){
                        return null;
                    }
                    // The row must be a flat-type row with the same path string; its column 15
                    // selects CFA or per-band analysis.
                    if(IntegrationController.normalizeFilter(((String) filesAnalysisTable[i][1]).toString()).equals(AstroPixelProcessor.frameTypes[7])){
                        if(imgFileName.equals(((File) filesAnalysisTable[i][2]).toString())){
                            forceBayerString = (String) filesAnalysisTable[i][15];
                            break;
                        }
                    }
                }
                // if not set yet, test for forcebayer
                if(!forceBayerString.equals("no") && !forceBayerString.equals("yes")){
                    cfaPatternString = forceBayerString;
                    forceBayerString = "yes";
                }
                if(forceBayer == true){
                   forceBayerString = "yes";
                   cfaPatternString = bayerPattern;
                   if(cfaPatternString.equals(AstroPixelProcessor.bayerPatterns[0])) cfaPatternString = "RGGB";
                }
                if(isCancelled() == true){
                    return null;
                }
                // calculate masterflat channel weights
                double[] meanPerBand = null;
                // analyse depending on type of data
                if(forceBayerString.equals("yes")) meanPerBand = MasterFlatCreator.analyseCfaChannels((BufferedImage) masterFlat[1], cfaPatternString);
                else if(forceBayerString.equals("no")) meanPerBand = MasterFlatCreator.analyseMeanPerBand((BufferedImage) masterFlat[1]);
                // add calculated estimates
                masterFlat[5] = meanPerBand;
            }
            // Read from the master on every run, whether computed just now or earlier; each flat
            // branch clears this field once its workers have finished.
            flatChannelNorms = (double[]) masterFlat[5];
            // test for cancelled
            if(isCancelled() == true){
                return null;
            }
            // keep last file, calibration is faster for multiple runs !!!
            lastFlatFile = flatFile;
            // set master raster size of flat
            calibWidth = ((BufferedImage) masterFlat[1]).getWidth();
            calibHeight = ((BufferedImage) masterFlat[1]).getHeight();
            this.flatBands = ((BufferedImage) masterFlat[1]).getRaster().getNumBands();
            // check dimensions of image are the same
            pixelCount = calibWidth * calibHeight;
            // The flat must match the light's size exactly, like the other masters.
            if(((calibWidth != lightWidth) |  (calibHeight != lightHeight))){
                JTextArea warning = new JTextArea();
                warning.append(" Flat field calibration is not possible due to different frame dimensions" + System.lineSeparator());
                warning.append(" the light to be calibrated has a dimension of: " + lightWidth + " x " + lightHeight + System.lineSeparator());
                warning.append(" the calibration frame has a dimension of: " + calibWidth + " x " + calibHeight + System.lineSeparator());
                new WarningDialog().showWarning(warning);
                return null;
            }
            // One norm per light band is required; a differing count ends calibration with a
            // dialog and the frame is left uncalibrated.
            if(flatChannelNorms.length != lightBands){
                JTextArea warning = new JTextArea();
                warning.append(" Flat field calibration is not possible" + System.lineSeparator());
                warning.append(" The masterflat and the light frame aren't compatible" + System.lineSeparator());
                warning.append(" The masterflat has " + flatChannelNorms.length + " channels and " + System.lineSeparator());
                warning.append(" the light frame has " + lightBands + " channels." + System.lineSeparator() + System.lineSeparator());
                warning.append(" Perhaps you forgot to enable FORCE BAYER CFA in" + System.lineSeparator());
                warning.append(" 0) RAW/FITS to tell APP that this is color data?" + System.lineSeparator());
                new WarningDialog().showWarning(warning);
                return null;
            }
        }

        // test for cancelled
        if(isCancelled() == true){
            return null;
        }
        // 20% done
        setProgress(20);

        // get the bad pixel map if available
        if(badPixelFile != null){
            // if new file actually loads ...
            if(badPixelFile != lastBadPixelFile){
                // clean
                masterBadPixelMap = null;
                // load badpixelmap
                String bayerPattern = AstroPixelProcessor.demosaicPatternComboBox.getItemAt(AstroPixelProcessor.demosaicPatternComboBox.getSelectedIndex());
                boolean forceBayer = false;
                if(AstroPixelProcessor.forceCfaCheckBox.isSelected()) forceBayer = true;
                // Unlike the three masters, a new map does not reset the pedestal, gets no
                // estimate analysis, and is neither tested for 8-bit data nor converted to floats.
                GeneralImageLoader badW = new GeneralImageLoader(badPixelName, "rawLinearImage", true, badPixelFile, 1.0, 1.0, 1.0, false, calibrationKey, bayerPattern, forceBayer, false, false,
                null, null, false, null, null, false, null, null, false, null, null, false, null, 0, nullArray, processingTag, null, false, false, false, 1.0, 1.0, null,
                false, IntegrationController.noFlatBlur, null, null, null, "getComposition", false, 0.0, AstroPixelProcessor.frameTypes[6], false, null, false, identityMatrix, identityMatrix,
                false, 1.0, false, 1.0, false, 1.0);
                badW.execute();
                while(!badW.isDone()){
                    try{Thread.sleep(1);} catch (InterruptedException e){}
                    if(isCancelled() == true){
                        badW.cancel(true);
                        return null;
                    }
                }
                try{
                    // A failed map load leaves masterBadPixelMap null and lastBadPixelFile
                    // unchanged.
                    masterBadPixelMap = (Object[]) badW.get();
                } catch (InterruptedException e) {
                    this.cancel(true);
                } catch (ExecutionException e) {
                    this.cancel(true);
                } catch (CancellationException e){
                    this.cancel(true);
                }
                if(isCancelled() == true){
                    return null;
                }
            }
            // keep last file, calibration is faster for multiple runs !!!
            lastBadPixelFile = badPixelFile;
            // get raster data of badpixelmap
            calibWidth = ((BufferedImage) masterBadPixelMap[1]).getWidth();
            // The map's size becomes pixelCount, which is the length of samplesBuffer and
            // channelBuffer in the map pass.
            calibHeight = ((BufferedImage) masterBadPixelMap[1]).getHeight();
            pixelCount = calibWidth * calibHeight;
            // The map's band count decides, in the map pass, whether the light is corrected per
            // band or left alone.
            this.badPixelBands = ((BufferedImage) masterBadPixelMap[1]).getRaster().getNumBands();
            // check dimensions of image are the same
            if(((calibWidth != lightWidth) |  (calibHeight != lightHeight))){
                JTextArea warning = new JTextArea();
                warning.append(" BPM calibration is not possible due to different frame dimensions" + System.lineSeparator());
                warning.append(" the light to be calibrated has a dimension of: " + lightWidth + " x " + lightHeight + System.lineSeparator());
                warning.append(" the calibration frame has a dimension of: " + calibWidth + " x " + calibHeight + System.lineSeparator());
                new WarningDialog().showWarning(warning);
                return null;
            }
        }

        // test for cancelled
        if(isCancelled() == true){
            return null;
        }
        // 25% done
        setProgress(25);

        // check the bit depth of the masters, 8bits data can't be calibrated
        boolean eightBits = false;
        // Only the three masters are tested for 8-bit samples; the light frame and the bad pixel
        // map are not.
        if((biasFile != null) && (masterBias != null)){
            if(((BufferedImage) masterBias[1]).getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_BYTE){
                eightBits = true;
                ConsolePanel.writeLine("2) CALIBRATE: ABORTING DATA CALIBRATION, the MasterBias only has 8bits data...");
            }
        }
        if((darkFile != null) && (masterDark != null)){
            if(((BufferedImage) masterDark[1]).getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_BYTE){
                eightBits = true;
                ConsolePanel.writeLine("2) CALIBRATE: ABORTING DATA CALIBRATION, the MasterDark only has 8bits data...");
            }
        }
        if((flatFile != null) && (masterFlat != null)){
            if(((BufferedImage) masterFlat[1]).getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_BYTE){
                eightBits = true;
                ConsolePanel.writeLine("2) CALIBRATE: ABORTING DATA CALIBRATION, the MasterFlat only has 8bits data...");
            }
        }
        // The static flag limits the dialog to the first 8-bit run while the class stays loaded;
        // both branches return null without calibrating.
        if(eightBits == true && bitDepthWarningShown == false){
            // show a warning that we have 8bits data 
            showEightBitWarning();
            ConsolePanel.writeLine("2) CALIBRATE: ABORTING DATA CALIBRATION, 8BITS data detected...");
            // this message only shows once
            bitDepthWarningShown = true;
            return null;
        }else if(eightBits == true){
            ConsolePanel.writeLine("2) CALIBRATE: ABORTING DATA CALIBRATION, 8BITS data detected...");
            return null;
        }
        // 32bits floats data ?
        if(((BufferedImage) this.imageData[1]).getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_FLOAT){
            // Float data in the light or in any master switches the whole run to normalized
            // floats; when none of them is float, no conversion happens.
            is32Bit = true;
        }
        if((biasFile != null) && (masterBias != null)){
            if(((BufferedImage) masterBias[1]).getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_FLOAT){
                is32Bit = true;
            }
        }
        if((darkFile != null) && (masterDark != null)){
            if(((BufferedImage) masterDark[1]).getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_FLOAT){
                is32Bit = true;
            }
        }
        if((flatFile != null) && (masterFlat != null)){
            if(((BufferedImage) masterFlat[1]).getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_FLOAT){
                is32Bit = true;
            }
        }
        // the 32bits normalized data
        if(is32Bit == true){
            ConsolePanel.writeLine("2) CALIBRATE: performing calibration in 32bits normalized floats...");
            // convert input data to 32 bits floats for calibration if necessary
            boolean needConversion = false;
            // The light is converted when it is not float, or when its maximum pixel value is not
            // exactly 1.0. Example: a float light peaking at 0.8 is converted as well.
            if((((BufferedImage) this.imageData[1]).getRaster().getDataBuffer().getDataType() != DataBuffer.TYPE_FLOAT) | (StatisticsUtils.maxPixelValue(imageData) != 1.0)){
                needConversion = true;
            }
            if(needConversion == true){
                ConsolePanel.writeLine("2) CALIBRATE: converting data to 32bits normalized floats...");
                // The converted object replaces imageData, and normalizedLevel is recomputed from
                // it right after.
                conv1 = new ImageDataConverter(imageData, DataBuffer.TYPE_FLOAT, 1.0, true, false);
                IntegrationController.conversionPool.submit(conv1);
                while(!conv1.isDone()){
                    try{Thread.sleep(1);} catch (InterruptedException e){}
                    if(isCancelled() == true){
                        conv1.cancel(true);
                        return null;
                    }
                }
                try{
                    imageData = (Object[]) conv1.get();
                } catch (InterruptedException e) {
                    this.cancel(true);
                } catch (ExecutionException e) {
                    // An execution failure in the converter is shown in an error dialog before
                    // this worker is cancelled.
                    WorkerErrorDialog.showWorkerError(e, new String("ImageObjectConverterWorker"));
                    this.cancel(true);
                } catch (CancellationException e){
                    this.cancel(true);
                }
                // clean up
                conv1 = null;
                // the normalized level
                normalizedLevel = StatisticsUtils.maxPixelValue(imageData);
            }
            // convert bias
            if((biasFile != null) && (masterBias != null)
                    && ((((BufferedImage) masterBias[1]).getRaster().getDataBuffer().getDataType() != DataBuffer.TYPE_FLOAT) | (StatisticsUtils.maxPixelValue(masterBias) != 1.0))){
                // The converted bias replaces the static master, so a later run with the same File
                // object reuses it, and a float master whose maximum is 1.0 is not converted
                // again.
                ConsolePanel.writeLine("2) CALIBRATE: converting MasterBias to 32bits normalized floats...");
                conv1 = new ImageDataConverter(masterBias, DataBuffer.TYPE_FLOAT, 1.0, true, false);
                IntegrationController.conversionPool.submit(conv1);
                while(!conv1.isDone()){
                    try{Thread.sleep(1);} catch (InterruptedException e){}
                    if(isCancelled() == true){
                        conv1.cancel(true);
                        return null;
                    }
                }
                try{
                    masterBias = (Object[]) conv1.get();
                } catch (InterruptedException e) {
                    this.cancel(true);
                } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e, new String("ImageObjectConverterWorker"));
                    this.cancel(true);
                } catch (CancellationException e){
                    this.cancel(true);
                }
                // clean up
                conv1 = null;
            }
            // convert dark
            if((darkFile != null) && (masterDark != null)
                    && ((((BufferedImage) masterDark[1]).getRaster().getDataBuffer().getDataType() != DataBuffer.TYPE_FLOAT) | (StatisticsUtils.maxPixelValue(masterDark) != 1.0))){
                // The dark is converted by the same rule and replaces the static masterDark.
                ConsolePanel.writeLine("2) CALIBRATE: converting MasterDark to 32bits normalized floats...");
                conv1 = new ImageDataConverter(masterDark, DataBuffer.TYPE_FLOAT, 1.0, true, false);
                IntegrationController.conversionPool.submit(conv1);
                while(!conv1.isDone()){
                    try{Thread.sleep(1);} catch (InterruptedException e){}
                    if(isCancelled() == true){
                        conv1.cancel(true);
                        return null;
                    }
                }
                try{
                    masterDark = (Object[]) conv1.get();
                } catch (InterruptedException e) {
                    this.cancel(true);
                } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e, new String("ImageObjectConverterWorker"));
                    this.cancel(true);
                } catch (CancellationException e){
                    this.cancel(true);
                }
                // clean up
                conv1 = null;
            }
            // convert flat
            if((flatFile != null) && (masterFlat != null)
                    && ((((BufferedImage) masterFlat[1]).getRaster().getDataBuffer().getDataType() != DataBuffer.TYPE_FLOAT) | (StatisticsUtils.maxPixelValue(masterFlat) != 1.0))){
                // The flat follows the same rule; its cached norms at index 5 were computed from
                // the flat before this conversion.
                ConsolePanel.writeLine("2) CALIBRATE: converting MasterFlat to 32bits normalized floats...");
                conv1 = new ImageDataConverter(masterFlat, DataBuffer.TYPE_FLOAT, 1.0, true, false);
                IntegrationController.conversionPool.submit(conv1);
                while(!conv1.isDone()){
                    try{Thread.sleep(1);} catch (InterruptedException e){}
                    if(isCancelled() == true){
                        conv1.cancel(true);
                        return null;
                    }
                }
                try{
                    masterFlat = (Object[]) conv1.get();
                } catch (InterruptedException e) {
                    this.cancel(true);
                } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e, new String("ImageObjectConverterWorker"));
                    this.cancel(true);
                } catch (CancellationException e){
                    this.cancel(true);
                }
                // clean up
                conv1 = null;
            }
        }

        // rows per worker, we use all the cores
        int bufferRows = calibHeight / AstroPixelProcessor.threadCount + 1;
        // indices for the parallel buffers
        int[][] indices = new int[AstroPixelProcessor.threadCount][2];
        // Rows are split into threadCount bands of calibHeight/threadCount + 1 rows. Example: 3000
        // rows and 8 threads give 376 rows per band, and band 7, spanning 2632 to 3008, is cut to
        // 3000. The +1 makes the bands reach the last row whenever the division leaves a
        // remainder.
        for(int i=0; i < AstroPixelProcessor.threadCount; ++i){
            // store buffer indices for threaded access
            indices[i][0] = i * bufferRows;
            indices[i][1] = i * bufferRows + bufferRows;
            // With tiny heights, late bands start at or past calibHeight and are cut to end there,
            // so they do no work. Example: height 5 with 8 threads gives one row per band, and
            // bands 5 to 7 are empty.
            if(indices[i][1] > calibHeight) indices[i][1] = calibHeight;
        }
        // test for cancelled
        if(isCancelled() == true){
            return null;
        }

        // here we check for 1) bias 2) dark 3) bias/dark 4) flat 5) bias/flat, 6) dark/flat
        // 7) bias/dark/flat
        if(((biasFile != null) && (darkFile == null) && (flatFile == null))){
            // use multiple iterations to reset the pedestal if it clipped
            boolean oneMoreRun = true;
            // The bias workers run at most three times here. With the pedestal off there is one
            // pass. With it on, a pass with more than 100 clipped pixels at a stage below 2 raises
            // the stage; a pass with at most 100 and the pedestal not yet active reruns once with
            // it active; anything else ends the loop.
            while(oneMoreRun == true){
                // initialize clipped pixel counter
                this.clippedCount = 0;
                // bypass adaptive pedestal
                if(this.adaptivePedestal == false){
                    // With the adaptive pedestal off, pedestalActive is forced true, and the else
                    // branch at the bottom ends the loop after this single pass.
                    this.pedestalActive = true;
                }
                // create worker array
                BiasCalibratorWorker[] biasCalWorkers = new BiasCalibratorWorker[AstroPixelProcessor.threadCount];
                // start workers
                for(int i=0; i < AstroPixelProcessor.threadCount; ++i){
                    // Each worker gets this instance and its row band from indices; every band is
                    // submitted before any of them is awaited.
                    biasCalWorkers[i] = new BiasCalibratorWorker(this, indices[i][0], indices[i][1]);
                    AstroPixelProcessor.executorB.submit(biasCalWorkers[i]);
                }
                // wait for all workers to finish
                for(int i=0; i < AstroPixelProcessor.threadCount; ++i){
                    // Workers are awaited in order, and only the first worker's progress drives
                    // the bar, mapped from 0 to 100 onto 25 to 95. Example: progress 50 gives
                    // 50*0.70 + 25 = 60.
                    while(!biasCalWorkers[i].isDone()){
                        // An interrupt while waiting cancels every unfinished worker, drops all
                        // references and returns null at once.
                        try{Thread.sleep(1);} catch (InterruptedException e){
                            // if cancelled then cancel workers too
                            if(biasCalWorkers != null){
                                for(int k=0; k< AstroPixelProcessor.threadCount; ++k){
                                    if(biasCalWorkers[k] != null){
                                        if(biasCalWorkers[k].isDone() == false){
                                            biasCalWorkers[k].cancel(true);
                                        }
                                        biasCalWorkers[k] = null;
                                    }
                                }
                            }
                            return null;
                        }
                        if(i == 0){
                            setProgress((int) (biasCalWorkers[i].getProgress() * 0.70 + 25.0));
                        }
                    }
                    try{
                        // get() rethrows a worker failure; any failure cancels this worker, and
                        // the check that follows cancels the remaining workers and returns.
                        biasCalWorkers[i].get();
                        // clean-up
                        biasCalWorkers[i] = null;
                    } catch (InterruptedException e) {
                        this.cancel(true);
                    } catch (ExecutionException e) {
                        this.cancel(true);
                    } catch (CancellationException e){
                        this.cancel(true);
                    }
                    if(isCancelled() == true){
                        // if cancelled then cancel workers too
                        if(biasCalWorkers != null){
                            for(int k=0; k< AstroPixelProcessor.threadCount; ++k){
                                if(biasCalWorkers[k] != null){
                                    if(biasCalWorkers[k].isDone() == false){
                                        biasCalWorkers[k].cancel(true);
                                    }
                                    biasCalWorkers[k] = null;
                                }
                            }
                        }
                        return null;
                    }
                }
                // The pedestal decision runs only after all bands have finished, so clippedCount
                // covers the whole frame.
                if(this.adaptivePedestal == true){
                    // check on excessive clipping to 0
                    if((pedestalStage < 2) && (this.clippedCount > 100)) {
                        // raise to next level
                        pedestalStage = pedestalStage + 1;
                        // Stage 1 sizes the pedestal from the bias scale estimates at index 40: 24
                        // times the single value for one channel, the second value for three
                        // channels, or the mean of the second and third for four. Example: three
                        // channels with 0.002 in second place give 0.048. Any other length leaves
                        // the level unchanged.
                        if(pedestalStage == 1){
                            double[] locLinked = (double[]) masterBias[40];
                            if(locLinked.length == 1) pedestalLevel = 24.0 * locLinked[0];
                            else if(locLinked.length == 3) pedestalLevel = 24.0 * locLinked[1];
                            else if(locLinked.length == 4) pedestalLevel = 24.0 * ((locLinked[1] + locLinked[2]) / 2.0);
                            ConsolePanel.writeLine("2) CALIBRATE: Adaptive Data Pedestal : raised to: " + ScientificFormat.formatFixedWidth(pedestalLevel, 10) + System.lineSeparator() +
                            "2) CALIBRATE: Adaptive Data Pedestal : because " + this.clippedCount + " pixels are clipping to 0 without it!!!");
                            // set pedestal active & redo it
                            this.pedestalActive = true;
                            oneMoreRun = true;
                            // record initial number of clipped pixels
                            this.initialClipCount = this.clippedCount;
                        }else if(pedestalStage == 2){
                            // check if we need a warning
                            if(pedestalWarningShown == false){
                                // Stage 2 compares this pass, run with the pedestal, against the
                                // stage-1 pass without it. Example: 5000 clipped pixels and then
                                // 3000 give a ratio of 0.6, above 0.5, so the one-time dialog
                                // appears; 5000 and then 2000 give 0.4, which only logs and
                                // resets.
                                this.clipCountWithPedestal = this.clippedCount;
                                // do a clip ratio test
                                this.clipRatio = (float) this.clipCountWithPedestal / this.initialClipCount;
                                // test if more than 50% of pixels are still clipping to 0
                                if(this.clipRatio > 0.5f) {
                                    showPedestalWarning(this.initialClipCount, this.clipCountWithPedestal);
                                    // The static flag keeps this dialog to one showing; after
                                    // that, stage 2 is left in place and nothing is logged.
                                    pedestalWarningShown = true;
                                }else{
                                    ConsolePanel.writeLine("2) CALIBRATE: Adaptive Data Pedestal : set at: " + ScientificFormat.formatFixedWidth(pedestalLevel, 10) + System.lineSeparator() +
                                    "2) CALIBRATE: Adaptive Data Pedestal : still " + this.clipCountWithPedestal + " pixels are clipping to 0 with it!!!");
                                    // reset
                                    pedestalStage = 0;
                                    // The reset clears the shared level and stage, so the next
                                    // frame starts without a pedestal.
                                    pedestalLevel = 0.0;
                                }
                            }
                            // Stage 2 ends the loop whatever the ratio, and a static stage of 2
                            // also stops any further raising in later frames.
                            oneMoreRun = false;
                        }
                    }else{
                        // if pedestal not yet active & rerun
                        if(this.pedestalActive == false) {
                            // A pass with little clipping and the pedestal not yet active is rerun
                            // once with it active; after that, a low count ends the loop.
                            this.pedestalActive = true;
                            oneMoreRun = true;
                        } else oneMoreRun = false;
                    }
                }else{
                    oneMoreRun = false;
                }
            }
        }else if(((biasFile == null) && (darkFile != null) && (flatFile == null))){
            // The same pedestal loop as the bias-only branch, now running dark workers over the
            // same row bands.
            boolean oneMoreRun = true;
            while(oneMoreRun == true){
                // initialize clipped pixel counter
                this.clippedCount = 0;
                // bypass adaptive pedestal
                if(this.adaptivePedestal == false){
                    this.pedestalActive = true;
                }
                // create worker array
                DarkPedestalStripeWorker[] darkCalWorkers = new DarkPedestalStripeWorker[AstroPixelProcessor.threadCount];
                // start workers
                for(int i=0; i < AstroPixelProcessor.threadCount; ++i){
                    // Each dark worker gets this instance and one row band; all of them are
                    // submitted before the first is awaited.
                    darkCalWorkers[i] = new DarkPedestalStripeWorker(this, indices[i][0], indices[i][1]);
                    AstroPixelProcessor.executorB.submit(darkCalWorkers[i]);
                }
                // wait for all workers to finish
                for(int i=0; i < AstroPixelProcessor.threadCount; ++i){
                    while(!darkCalWorkers[i].isDone()){
                        try{Thread.sleep(1);} catch (InterruptedException e){
                            // if cancelled then cancel workers too
                            if(darkCalWorkers != null){
                                for(int k=0; k< AstroPixelProcessor.threadCount; ++k){
                                    if(darkCalWorkers[k] != null){
                                        if(darkCalWorkers[k].isDone() == false){
                                            darkCalWorkers[k].cancel(true);
                                        }
                                        darkCalWorkers[k] = null;
                                    }
                                }
                            }
                            return null;
                        }
                        if(i == 0){
                            // The first dark worker's progress again drives the bar from 25 to 95.
                            setProgress((int) (darkCalWorkers[i].getProgress() * 0.70 + 25.0));
                        }
                    }
                    try{
                        darkCalWorkers[i].get();
                        // clean-up
                        darkCalWorkers[i] = null;
                    } catch (InterruptedException e) {
                        this.cancel(true);
                    } catch (ExecutionException e) {
                        this.cancel(true);
                    } catch (CancellationException e){
                        this.cancel(true);
                    }
                    if(isCancelled() == true){
                        // if cancelled then cancel workers too
                        if(darkCalWorkers != null){
                            for(int k=0; k< AstroPixelProcessor.threadCount; ++k){
                                if(darkCalWorkers[k] != null){
                                    if(darkCalWorkers[k].isDone() == false){
                                        darkCalWorkers[k].cancel(true);
                                    }
                                    darkCalWorkers[k] = null;
                                }
                            }
                        }
                        return null;
                    }
                }
                if(this.adaptivePedestal == true){
                    // check on excessive clipping to 0
                    if((pedestalStage < 2) && (this.clippedCount > 100)) {
                        // raise to next level
                        pedestalStage = pedestalStage + 1;
                        if(pedestalStage == 1){
                            // Stage 1 here sizes the pedestal from the dark master's scale
                            // estimates at index 40, with the same 24-times rule per channel
                            // count.
                            double[] locLinked = (double[]) masterDark[40];
                            if(locLinked.length == 1) pedestalLevel = 24.0 * locLinked[0];
                            else if(locLinked.length == 3) pedestalLevel = 24.0 * locLinked[1];
                            else if(locLinked.length == 4) pedestalLevel = 24.0 * ((locLinked[1] + locLinked[2]) / 2.0);
                            ConsolePanel.writeLine("2) CALIBRATE: Adaptive Data Pedestal : raised to: " + ScientificFormat.formatFixedWidth(pedestalLevel, 10) + System.lineSeparator() +
                            "2) CALIBRATE: Adaptive Data Pedestal : because " + this.clippedCount + " pixels are clipping to 0 without it!!!");
                            // set pedestal active & redo it
                            this.pedestalActive = true;
                            oneMoreRun = true;
                            // record initial number of clipped pixels
                            this.initialClipCount = this.clippedCount;
                        }else if(pedestalStage == 2){
                            // check if we need a warning
                            if(pedestalWarningShown == false){
                                this.clipCountWithPedestal = this.clippedCount;
                                // do a clip ratio test
                                this.clipRatio = (float) this.clipCountWithPedestal / this.initialClipCount;
                                // test if more than 50% of pixels are still clipping to 0
                                if(this.clipRatio > 0.5f) {
                                    showPedestalWarning(this.initialClipCount, this.clipCountWithPedestal);
                                    pedestalWarningShown = true;
                                }else{
                                    ConsolePanel.writeLine("2) CALIBRATE: Adaptive Data Pedestal : set at: " + ScientificFormat.formatFixedWidth(pedestalLevel, 10) + System.lineSeparator() +
                                    "2) CALIBRATE: Adaptive Data Pedestal : still " + this.clipCountWithPedestal + " pixels are clipping to 0 with it!!!");
                                    // reset
                                    pedestalStage = 0;
                                    pedestalLevel = 0.0;
                                }
                            }
                            oneMoreRun = false;
                        }
                    }else{
                        // if pedestal not yet active & rerun
                        if(this.pedestalActive == false) {
                            this.pedestalActive = true;
                            oneMoreRun = true;
                        } else oneMoreRun = false;
                    }
                }else{
                    oneMoreRun = false;
                }
            }
        }else if(((biasFile != null) && (darkFile != null) && (flatFile == null))){
            // the dark scales
            double[] scales = this.darkScaleFactors;
            // for each channel do the dark frame scaling
            this.scaleFactors = this.darkScaleFactors;
            // Factors are computed only when scaling is on and none were given. Given factors are
            // used as they are, and with scaling off the given array, possibly null, is still
            // passed to the workers.
            if((this.darkScalingEnabled == true) && (this.darkScaleFactors == null)){
                // get location and noise estimates for different channels
                double[] lightScaleEstimates = (double[]) masterBias[39];
                double[] darkScaleEstimates = (double[]) masterDark[39];
                double[] darkNoiseEstimates = (double[]) masterDark[41];
                // The dark master's values at indices 17 and 18 are read as Double and passed to
                // the scaler.
                double lowSigmaLocal = (Double) masterDark[17];
                double highSigmaLocal = (Double) masterDark[18];
                // start worker to scale dark
                DarkScaleWorker darkScaler = new DarkScaleWorker(this, lightScaleEstimates, darkScaleEstimates, darkNoiseEstimates, highSigmaLocal, sigmaLow, lowSigmaLocal, sigmaHigh);
                // The scaler receives the bias and dark location arrays, the dark noise array, the
                // dark's high value, the constructor's low sigma, the dark's low value and the
                // constructor's high sigma, in that order.
                AstroPixelProcessor.executorB.submit(darkScaler);
                while(!darkScaler.isDone()){
                    // An interrupt cancels the scaler if it is still running and returns at once.
                    try{Thread.sleep(1);} catch (InterruptedException e){
                        if(darkScaler != null){
                            if(darkScaler.isDone() == false){
                                darkScaler.cancel(true);
                            }
                        }
                        return null;
                    }
                }
                try{
                    // On failure scales keeps the given factors and this worker is cancelled; the
                    // pass below still starts, and its first cancel check returns null.
                    scales = darkScaler.get();
                } catch (InterruptedException e) {
                    this.cancel(true);
                } catch (ExecutionException e) {
                    this.cancel(true);
                } catch (CancellationException e){
                    this.cancel(true);
                }
                // The array used by the workers is kept for getScaleFactors.
                this.scaleFactors = scales;
            }
            boolean oneMoreRun = true;
            while(oneMoreRun == true){
                // initialize clipped pixel counter
                this.clippedCount = 0;
                // bypass adaptive pedestal
                if(this.adaptivePedestal == false){
                    this.pedestalActive = true;
                }
                // create worker array
                BiasDarkCalibrationWorker[] calWorkers = new BiasDarkCalibrationWorker[AstroPixelProcessor.threadCount];
                // start workers
                for(int i=0; i < AstroPixelProcessor.threadCount; ++i){
                    // Every worker gets the scaling flag and the same scales array together with
                    // its row band.
                    calWorkers[i] = new BiasDarkCalibrationWorker(this, indices[i][0], indices[i][1], this.darkScalingEnabled, scales);
                    AstroPixelProcessor.executorB.submit(calWorkers[i]);
                }
                // wait for all workers to finish
                for(int i=0; i < AstroPixelProcessor.threadCount; ++i){
                    while(!calWorkers[i].isDone()){
                        try{Thread.sleep(1);} catch (InterruptedException e){
                            // if cancelled then cancel workers too
                            if(calWorkers != null){
                                for(int k=0; k< AstroPixelProcessor.threadCount; ++k){
                                    if(calWorkers[k] != null){
                                        if(calWorkers[k].isDone() == false){
                                            calWorkers[k].cancel(true);
                                        }
                                        calWorkers[k] = null;
                                    }
                                }
                            }
                            return null;
                        }
                        if(i == 0){
                            // Only the first worker's progress is shown, mapped onto 25 to 95.
                            setProgress((int) (calWorkers[i].getProgress() * 0.70 + 25.0));
                        }
                    }
                    try{
                        calWorkers[i].get();
                        // clean-up
                        calWorkers[i] = null;
                    } catch (InterruptedException e) {
                        this.cancel(true);
                    } catch (ExecutionException e) {
                        this.cancel(true);
                    } catch (CancellationException e){
                        this.cancel(true);
                    }
                    if(isCancelled() == true){
                        // if cancelled then cancel workers too
                        if(calWorkers != null){
                            for(int k=0; k< AstroPixelProcessor.threadCount; ++k){
                                if(calWorkers[k] != null){
                                    if(calWorkers[k].isDone() == false){
                                        calWorkers[k].cancel(true);
                                    }
                                    calWorkers[k] = null;
                                }
                            }
                        }
                        return null;
                    }
                }
                if(this.adaptivePedestal == true){
                    // check on excessive clipping to 0
                    if((pedestalStage < 2) && (this.clippedCount > 100)) {
                        // raise to next level
                        pedestalStage = pedestalStage + 1;
                        if(pedestalStage == 1){
                            // In this branch the pedestal is sized from the dark's estimates, not
                            // the bias's.
                            double[] locLinked = (double[]) masterDark[40];
                            if(locLinked.length == 1) pedestalLevel = 24.0 * locLinked[0];
                            else if(locLinked.length == 3) pedestalLevel = 24.0 * locLinked[1];
                            else if(locLinked.length == 4) pedestalLevel = 24.0 * ((locLinked[1] + locLinked[2]) / 2.0);
                            ConsolePanel.writeLine("2) CALIBRATE: Adaptive Data Pedestal : raised to: " + ScientificFormat.formatFixedWidth(pedestalLevel, 10) + System.lineSeparator() +
                            "2) CALIBRATE: Adaptive Data Pedestal : because " + this.clippedCount + " pixels are clipping to 0 without it!!!");
                            // set pedestal active & redo it
                            this.pedestalActive = true;
                            oneMoreRun = true;
                            // record initial number of clipped pixels
                            this.initialClipCount = this.clippedCount;
                        }else if(pedestalStage == 2){
                            // check if we need a warning
                            if(pedestalWarningShown == false){
                                this.clipCountWithPedestal = this.clippedCount;
                                // do a clip ratio test
                                this.clipRatio = (float) this.clipCountWithPedestal / this.initialClipCount;
                                // test if more than 50% of pixels are still clipping to 0
                                if(this.clipRatio > 0.5f) {
                                    showPedestalWarning(this.initialClipCount, this.clipCountWithPedestal);
                                    pedestalWarningShown = true;
                                }else{
                                    ConsolePanel.writeLine("2) CALIBRATE: Adaptive Data Pedestal : set at: " + ScientificFormat.formatFixedWidth(pedestalLevel, 10) + System.lineSeparator() +
                                    "2) CALIBRATE: Adaptive Data Pedestal : still " + this.clipCountWithPedestal + " pixels are clipping to 0 with it!!!");
                                    // reset
                                    pedestalStage = 0;
                                    pedestalLevel = 0.0;
                                }
                            }
                            oneMoreRun = false;
                        }
                    }else{
                        // if pedestal not yet active & rerun
                        if(this.pedestalActive == false) {
                            this.pedestalActive = true;
                            oneMoreRun = true;
                        } else oneMoreRun = false;
                    }
                }else{
                    oneMoreRun = false;
                }
            }
        }else if(((biasFile == null) && (darkFile == null) && (flatFile != null))){
            // record normalized level
            this.imageData[23] = StatisticsUtils.maxPixelValue(this.imageData);
            // The light's current maximum is stored at index 23 and in normalizedLevel right
            // before the flat workers run; every branch with a flat does this.
            this.normalizedLevel = (double) this.imageData[23];
            boolean oneMoreRun = true;
            while(oneMoreRun == true){
                // initialize clipped pixel counter
                this.clippedCount = 0;
                // bypass adaptive pedestal
                if(this.adaptivePedestal == false){
                    this.pedestalActive = true;
                }
                // create worker array
                FlatPedestalStripeWorker[] flatCalWorkers = new FlatPedestalStripeWorker[AstroPixelProcessor.threadCount];
                // start workers
                for(int i=0; i < AstroPixelProcessor.threadCount; ++i){
                    // Flat-only workers over the same row bands; flatChannelNorms is cleared once
                    // the loop ends.
                    flatCalWorkers[i] = new FlatPedestalStripeWorker(this, indices[i][0], indices[i][1]);
                    AstroPixelProcessor.executorB.submit(flatCalWorkers[i]);
                }
                // wait for all workers to finish
                for(int i=0; i < AstroPixelProcessor.threadCount; ++i){
                    while(!flatCalWorkers[i].isDone()){
                        try{Thread.sleep(1);} catch (InterruptedException e){
                            // if cancelled then cancel workers too
                            if(flatCalWorkers != null){
                                for(int k=0; k< AstroPixelProcessor.threadCount; ++k){
                                    if(flatCalWorkers[k] != null){
                                        if(flatCalWorkers[k].isDone() == false){
                                            flatCalWorkers[k].cancel(true);
                                        }
                                        flatCalWorkers[k] = null;
                                    }
                                }
                            }
                            return null;
                        }
                        if(i == 0){
                            // The bar again follows the first worker, from 25 to 95.
                            setProgress((int) (flatCalWorkers[i].getProgress() * 0.70 + 25.0));
                        }
                    }
                    try{
                        flatCalWorkers[i].get();
                        // clean-up
                        flatCalWorkers[i] = null;
                    } catch (InterruptedException e) {
                        this.cancel(true);
                    } catch (ExecutionException e) {
                        this.cancel(true);
                    } catch (CancellationException e){
                        this.cancel(true);
                    }
                    if(isCancelled() == true){
                        // if cancelled then cancel workers too
                        if(flatCalWorkers != null){
                            for(int k=0; k< AstroPixelProcessor.threadCount; ++k){
                                if(flatCalWorkers[k] != null){
                                    if(flatCalWorkers[k].isDone() == false){
                                        flatCalWorkers[k].cancel(true);
                                    }
                                    flatCalWorkers[k] = null;
                                }
                            }
                        }
                        return null;
                    }
                }
                if(this.adaptivePedestal == true){
                    // check on excessive clipping to 0
                    if((pedestalStage < 2) && (this.clippedCount > 100)) {
                        // raise to next level
                        pedestalStage = pedestalStage + 1;
                        if(pedestalStage == 1){
                            double[] locLinked = (double[]) masterDark[40];
                            if(locLinked.length == 1) pedestalLevel = 24.0 * locLinked[0];
                            else if(locLinked.length == 3) pedestalLevel = 24.0 * locLinked[1];
                            else if(locLinked.length == 4) pedestalLevel = 24.0 * ((locLinked[1] + locLinked[2]) / 2.0);
                            ConsolePanel.writeLine("2) CALIBRATE: Adaptive Data Pedestal : raised to: " + ScientificFormat.formatFixedWidth(pedestalLevel, 10) + System.lineSeparator() +
                            "2) CALIBRATE: Adaptive Data Pedestal : because " + this.clippedCount + " pixels are clipping to 0 without it!!!");
                            // set pedestal active & redo it
                            this.pedestalActive = true;
                            oneMoreRun = true;
                            // record initial number of clipped pixels
                            this.initialClipCount = this.clippedCount;
                        }else if(pedestalStage == 2){
                            // check if we need a warning
                            if(pedestalWarningShown == false){
                                this.clipCountWithPedestal = this.clippedCount;
                                // do a clip ratio test
                                this.clipRatio = (float) this.clipCountWithPedestal / this.initialClipCount;
                                // test if more than 50% of pixels are still clipping to 0
                                if(this.clipRatio > 0.5f) {
                                    showPedestalWarning(this.initialClipCount, this.clipCountWithPedestal);
                                    pedestalWarningShown = true;
                                }else{
                                    ConsolePanel.writeLine("2) CALIBRATE: Adaptive Data Pedestal : set at: " + ScientificFormat.formatFixedWidth(pedestalLevel, 10) + System.lineSeparator() +
                                    "2) CALIBRATE: Adaptive Data Pedestal : still " + this.clipCountWithPedestal + " pixels are clipping to 0 with it!!!");
                                    // reset
                                    pedestalStage = 0;
                                    pedestalLevel = 0.0;
                                }
                            }
                            oneMoreRun = false;
                        }
                    }else{
                        // if pedestal not yet active & rerun
                        if(this.pedestalActive == false) {
                            this.pedestalActive = true;
                            oneMoreRun = true;
                        } else oneMoreRun = false;
                    }
                }else{
                    oneMoreRun = false;
                }
            }
            // cleanup
            this.flatChannelNorms = null;
        }else if(((biasFile != null) && (darkFile == null) && (flatFile != null))){
            // record normalized level
            this.imageData[23] = StatisticsUtils.maxPixelValue(this.imageData);
            // normalizedLevel is refreshed here too, after any float conversion has taken place.
            this.normalizedLevel = (double) this.imageData[23];
            boolean oneMoreRun = true;
            while(oneMoreRun == true){
                // initialize clipped pixel counter
                this.clippedCount = 0;
                // bypass adaptive pedestal
                if(this.adaptivePedestal == false){
                    this.pedestalActive = true;
                }
                // create worker array
                BiasFlatStripeWorker[] biasFlatCalWorkers = new BiasFlatStripeWorker[AstroPixelProcessor.threadCount];
                // start workers
                for(int i=0; i < AstroPixelProcessor.threadCount; ++i){
                    // Bias and flat workers run over the same bands, and the loop follows the
                    // bias-only rules.
                    biasFlatCalWorkers[i] = new BiasFlatStripeWorker(this, indices[i][0], indices[i][1]);
                    AstroPixelProcessor.executorB.submit(biasFlatCalWorkers[i]);
                }
                // wait for all workers to finish
                for(int i=0; i < AstroPixelProcessor.threadCount; ++i){
                    while(!biasFlatCalWorkers[i].isDone()){
                        try{Thread.sleep(1);} catch (InterruptedException e){
                            // if cancelled then cancel workers too
                            if(biasFlatCalWorkers != null){
                                for(int k=0; k< AstroPixelProcessor.threadCount; ++k){
                                    if(biasFlatCalWorkers[k] != null){
                                        if(biasFlatCalWorkers[k].isDone() == false){
                                            biasFlatCalWorkers[k].cancel(true);
                                        }
                                        biasFlatCalWorkers[k] = null;
                                    }
                                }
                            }
                            return null;
                        }
                        if(i == 0){
                            setProgress((int) (biasFlatCalWorkers[i].getProgress() * 0.70 + 25.0));
                        }
                    }
                    try{
                        biasFlatCalWorkers[i].get();
                        // clean-up
                        biasFlatCalWorkers[i] = null;
                    } catch (InterruptedException e) {
                        this.cancel(true);
                    } catch (ExecutionException e) {
                        this.cancel(true);
                    } catch (CancellationException e){
                        this.cancel(true);
                    }
                    if(isCancelled() == true){
                        // if cancelled then cancel workers too
                        if(biasFlatCalWorkers != null){
                            for(int k=0; k< AstroPixelProcessor.threadCount; ++k){
                                if(biasFlatCalWorkers[k] != null){
                                    if(biasFlatCalWorkers[k].isDone() == false){
                                        biasFlatCalWorkers[k].cancel(true);
                                    }
                                    biasFlatCalWorkers[k] = null;
                                }
                            }
                        }
                        return null;
                    }
                }
                if(this.adaptivePedestal == true){
                    // check on excessive clipping to 0
                    if((pedestalStage < 2) && (this.clippedCount > 100)) {
                        // raise to next level
                        pedestalStage = pedestalStage + 1;
                        if(pedestalStage == 1){
                            // Stage 1 in this branch uses the bias master's scale estimates.
                            double[] locLinked = (double[]) masterBias[40];
                            if(locLinked.length == 1) pedestalLevel = 24.0 * locLinked[0];
                            else if(locLinked.length == 3) pedestalLevel = 24.0 * locLinked[1];
                            else if(locLinked.length == 4) pedestalLevel = 24.0 * ((locLinked[1] + locLinked[2]) / 2.0);
                            ConsolePanel.writeLine("2) CALIBRATE: Adaptive Data Pedestal : raised to: " + ScientificFormat.formatFixedWidth(pedestalLevel, 10) + System.lineSeparator() +
                            "2) CALIBRATE: Adaptive Data Pedestal : because " + this.clippedCount + " pixels are clipping to 0 without it!!!");
                            // set pedestal active & redo it
                            this.pedestalActive = true;
                            oneMoreRun = true;
                            // record initial number of clipped pixels
                            this.initialClipCount = this.clippedCount;
                        }else if(pedestalStage == 2){
                            // check if we need a warning
                            if(pedestalWarningShown == false){
                                this.clipCountWithPedestal = this.clippedCount;
                                // do a clip ratio test
                                this.clipRatio = (float) this.clipCountWithPedestal / this.initialClipCount;
                                // test if more than 50% of pixels are still clipping to 0
                                if(this.clipRatio > 0.5f) {
                                    showPedestalWarning(this.initialClipCount, this.clipCountWithPedestal);
                                    pedestalWarningShown = true;
                                }else{
                                    ConsolePanel.writeLine("2) CALIBRATE: Adaptive Data Pedestal : set at: " + ScientificFormat.formatFixedWidth(pedestalLevel, 10) + System.lineSeparator() +
                                    "2) CALIBRATE: Adaptive Data Pedestal : still " + this.clipCountWithPedestal + " pixels are clipping to 0 with it!!!");
                                    // reset
                                    pedestalStage = 0;
                                    pedestalLevel = 0.0;
                                }
                            }
                            oneMoreRun = false;
                        }
                    }else{
                        // if pedestal not yet active & rerun
                        if(this.pedestalActive == false) {
                            this.pedestalActive = true;
                            oneMoreRun = true;
                        } else oneMoreRun = false;
                    }
                }else{
                    oneMoreRun = false;
                }
            }
            // cleanup
            this.flatChannelNorms = null;
        }else if(((biasFile == null) && (darkFile != null) && (flatFile != null))){
            // record normalized level
            this.imageData[23] = StatisticsUtils.maxPixelValue(this.imageData);
            // Index 23 and normalizedLevel are set before the dark and flat workers start.
            this.normalizedLevel = (double) this.imageData[23];
            boolean oneMoreRun = true;
            while(oneMoreRun == true){
                // initialize clipped pixel counter
                this.clippedCount = 0;
                // bypass adaptive pedestal
                if(this.adaptivePedestal == false){
                    this.pedestalActive = true;
                }
                // create worker array
                DarkFlatPedestalWorker[] darkFlatCalWorkers = new DarkFlatPedestalWorker[AstroPixelProcessor.threadCount];
                // start workers
                for(int i=0; i < AstroPixelProcessor.threadCount; ++i){
                    // This branch does no dark scaling; only the two branches with both bias and
                    // dark compute or pass factors.
                    darkFlatCalWorkers[i] = new DarkFlatPedestalWorker(this, indices[i][0], indices[i][1]);
                    AstroPixelProcessor.executorB.submit(darkFlatCalWorkers[i]);
                }
                // wait for all workers to finish
                for(int i=0; i < AstroPixelProcessor.threadCount; ++i){
                    while(!darkFlatCalWorkers[i].isDone()){
                        try{Thread.sleep(1);} catch (InterruptedException e){
                            // if cancelled then cancel workers too
                            if(darkFlatCalWorkers != null){
                                for(int k=0; k< AstroPixelProcessor.threadCount; ++k){
                                    if(darkFlatCalWorkers[k] != null){
                                        if(darkFlatCalWorkers[k].isDone() == false){
                                            darkFlatCalWorkers[k].cancel(true);
                                        }
                                        darkFlatCalWorkers[k] = null;
                                    }
                                }
                            }
                            return null;
                        }
                        if(i == 0){
                            setProgress((int) (darkFlatCalWorkers[i].getProgress() * 0.70 + 25.0));
                        }
                    }
                    try{
                        darkFlatCalWorkers[i].get();
                        // clean-up
                        darkFlatCalWorkers[i] = null;
                    } catch (InterruptedException e) {
                        this.cancel(true);
                    } catch (ExecutionException e) {
                        this.cancel(true);
                    } catch (CancellationException e){
                        this.cancel(true);
                    }
                    if(isCancelled() == true){
                        // if cancelled then cancel workers too
                        if(darkFlatCalWorkers != null){
                            for(int k=0; k< AstroPixelProcessor.threadCount; ++k){
                                if(darkFlatCalWorkers[k] != null){
                                    if(darkFlatCalWorkers[k].isDone() == false){
                                        darkFlatCalWorkers[k].cancel(true);
                                    }
                                    darkFlatCalWorkers[k] = null;
                                }
                            }
                        }
                        return null;
                    }
                }
                if(this.adaptivePedestal == true){
                    // check on excessive clipping to 0
                    if((pedestalStage < 2) && (this.clippedCount > 100)) {
                        // raise to next level
                        pedestalStage = pedestalStage + 1;
                        if(pedestalStage == 1){
                            // Stage 1 here uses the dark master's scale estimates.
                            double[] locLinked = (double[]) masterDark[40];
                            if(locLinked.length == 1) pedestalLevel = 24.0 * locLinked[0];
                            else if(locLinked.length == 3) pedestalLevel = 24.0 * locLinked[1];
                            else if(locLinked.length == 4) pedestalLevel = 24.0 * ((locLinked[1] + locLinked[2]) / 2.0);
                            ConsolePanel.writeLine("2) CALIBRATE: Adaptive Data Pedestal : raised to: " + ScientificFormat.formatFixedWidth(pedestalLevel, 10) + System.lineSeparator() +
                            "2) CALIBRATE: Adaptive Data Pedestal : because " + this.clippedCount + " pixels are clipping to 0 without it!!!");
                            // set pedestal active & redo it
                            this.pedestalActive = true;
                            oneMoreRun = true;
                            // record initial number of clipped pixels
                            this.initialClipCount = this.clippedCount;
                        }else if(pedestalStage == 2){
                            // check if we need a warning
                            if(pedestalWarningShown == false){
                                this.clipCountWithPedestal = this.clippedCount;
                                // do a clip ratio test
                                this.clipRatio = (float) this.clipCountWithPedestal / this.initialClipCount;
                                // test if more than 50% of pixels are still clipping to 0
                                if(this.clipRatio > 0.5f) {
                                    showPedestalWarning(this.initialClipCount, this.clipCountWithPedestal);
                                    pedestalWarningShown = true;
                                }else{
                                    ConsolePanel.writeLine("2) CALIBRATE: Adaptive Data Pedestal : set at: " + ScientificFormat.formatFixedWidth(pedestalLevel, 10) + System.lineSeparator() +
                                    "2) CALIBRATE: Adaptive Data Pedestal : still " + this.clipCountWithPedestal + " pixels are clipping to 0 with it!!!");
                                    // reset
                                    pedestalStage = 0;
                                    pedestalLevel = 0.0;
                                }
                            }
                            oneMoreRun = false;
                        }
                    }else{
                        // if pedestal not yet active & rerun
                        if(this.pedestalActive == false) {
                            this.pedestalActive = true;
                            oneMoreRun = true;
                        } else oneMoreRun = false;
                    }
                }else{
                    oneMoreRun = false;
                }
            }
            // cleanup
            this.flatChannelNorms = null;
        }else if(((biasFile != null) && (darkFile != null) && (flatFile != null))){
            // record normalized level
            this.imageData[23] = StatisticsUtils.maxPixelValue(this.imageData);
            // With all three masters, the normalized level is recorded first, dark factors are
            // found next if needed, and the pedestal loop runs last.
            this.normalizedLevel = (double) this.imageData[23];
            // the dark scales
            double[] scales = this.darkScaleFactors;
            // for each channel do the dark frame scaling
            this.scaleFactors = this.darkScaleFactors;
            // The same factor rule as the bias and dark branch, with the bias location array
            // passed first.
            if((this.darkScalingEnabled == true) && (this.darkScaleFactors == null)){
                // get location and noise estimates for different channels
                double[] lightScaleEstimates = (double[]) masterBias[39];
                double[] darkScaleEstimates = (double[]) masterDark[39];
                double[] darkNoiseEstimates = (double[]) masterDark[41];
                double lowSigmaLocal = (Double) masterDark[17];
                double highSigmaLocal = (Double) masterDark[18];
                // start worker to scale dark
                DarkScaleWorker darkScaler = new DarkScaleWorker(this, lightScaleEstimates, darkScaleEstimates, darkNoiseEstimates, highSigmaLocal, sigmaLow, lowSigmaLocal, sigmaHigh);
                AstroPixelProcessor.executorB.submit(darkScaler);
                while(!darkScaler.isDone()){
                    try{Thread.sleep(1);} catch (InterruptedException e){
                        if(darkScaler != null){
                            if(darkScaler.isDone() == false){
                                darkScaler.cancel(true);
                            }
                        }
                        return null;
                    }
                }
                try{
                    // A failed scaler leaves scales as given and cancels this worker.
                    scales = darkScaler.get();
                } catch (InterruptedException e) {
                    this.cancel(true);
                } catch (ExecutionException e) {
                    this.cancel(true);
                } catch (CancellationException e){
                    this.cancel(true);
                }
                // get scale factors
                this.scaleFactors = scales;
            }
            boolean oneMoreRun = true;
            while(oneMoreRun == true){
                // initialize clipped pixel counter
                this.clippedCount = 0;
                // bypass adaptive pedestal
                if(this.adaptivePedestal == false){
                    this.pedestalActive = true;
                }
                // create worker array
                BiasDarkFlatWorker[] biasDarkFlatCalWorkers = new BiasDarkFlatWorker[AstroPixelProcessor.threadCount];
                // start workers
                for(int i=0; i < AstroPixelProcessor.threadCount; ++i){
                    // Each worker gets the scaling flag and the shared scales array along with its
                    // row band.
                    biasDarkFlatCalWorkers[i] = new BiasDarkFlatWorker(this, indices[i][0], indices[i][1], this.darkScalingEnabled, scales);
                    AstroPixelProcessor.executorB.submit(biasDarkFlatCalWorkers[i]);
                }
                // wait for all workers to finish
                for(int i=0; i < AstroPixelProcessor.threadCount; ++i){
                    while(!biasDarkFlatCalWorkers[i].isDone()){
                        try{Thread.sleep(1);} catch (InterruptedException e){
                            // if cancelled then cancel workers too
                            if(biasDarkFlatCalWorkers != null){
                                for(int k=0; k< AstroPixelProcessor.threadCount; ++k){
                                    if(biasDarkFlatCalWorkers[k] != null){
                                        if(biasDarkFlatCalWorkers[k].isDone() == false){
                                            biasDarkFlatCalWorkers[k].cancel(true);
                                        }
                                        biasDarkFlatCalWorkers[k] = null;
                                    }
                                }
                            }
                            return null;
                        }
                        if(i == 0){
                            setProgress((int) (biasDarkFlatCalWorkers[i].getProgress() * 0.70 + 25.0));
                        }
                    }
                    try{
                        biasDarkFlatCalWorkers[i].get();
                        // clean-up
                        biasDarkFlatCalWorkers[i] = null;
                    } catch (InterruptedException e) {
                        this.cancel(true);
                    } catch (ExecutionException e) {
                        this.cancel(true);
                    } catch (CancellationException e){
                        this.cancel(true);
                    }
                    if(isCancelled() == true){
                        // if cancelled then cancel workers too
                        if(biasDarkFlatCalWorkers != null){
                            for(int k=0; k< AstroPixelProcessor.threadCount; ++k){
                                if(biasDarkFlatCalWorkers[k] != null){
                                    if(biasDarkFlatCalWorkers[k].isDone() == false){
                                        biasDarkFlatCalWorkers[k].cancel(true);
                                    }
                                    biasDarkFlatCalWorkers[k] = null;
                                }
                            }
                        }
                        return null;
                    }
                }
                if(this.adaptivePedestal == true){
                    // check on excessive clipping to 0
                    if((pedestalStage < 2) && (this.clippedCount > 100)) {
                        // raise to next level
                        pedestalStage = pedestalStage + 1;
                        if(pedestalStage == 1){
                            // With all three masters the pedestal is sized from the dark, not the
                            // bias.
                            double[] locLinked = (double[]) masterDark[40];
                            if(locLinked.length == 1) pedestalLevel = 24.0 * locLinked[0];
                            else if(locLinked.length == 3) pedestalLevel = 24.0 * locLinked[1];
                            else if(locLinked.length == 4) pedestalLevel = 24.0 * ((locLinked[1] + locLinked[2]) / 2.0);
                            ConsolePanel.writeLine("2) CALIBRATE: Adaptive Data Pedestal : raised to: " + ScientificFormat.formatFixedWidth(pedestalLevel, 10) + System.lineSeparator() +
                            "2) CALIBRATE: Adaptive Data Pedestal : because " + this.clippedCount + " pixels are clipping to 0 without it!!!");
                            // set pedestal active & redo it
                            this.pedestalActive = true;
                            oneMoreRun = true;
                            // record initial number of clipped pixels
                            this.initialClipCount = this.clippedCount;
                        }else if(pedestalStage == 2){
                            // check if we need a warning
                            if(pedestalWarningShown == false){
                                this.clipCountWithPedestal = this.clippedCount;
                                // do a clip ratio test
                                this.clipRatio = (float) this.clipCountWithPedestal / this.initialClipCount;
                                // test if more than 50% of pixels are still clipping to 0
                                if(this.clipRatio > 0.5f) {
                                    showPedestalWarning(this.initialClipCount, this.clipCountWithPedestal);
                                    pedestalWarningShown = true;
                                }else{
                                    ConsolePanel.writeLine("2) CALIBRATE: Adaptive Data Pedestal : set at: " + ScientificFormat.formatFixedWidth(pedestalLevel, 10) + System.lineSeparator() +
                                    "2) CALIBRATE: Adaptive Data Pedestal : still " + this.clipCountWithPedestal + " pixels are clipping to 0 with it!!!");
                                    // reset
                                    pedestalStage = 0;
                                    pedestalLevel = 0.0;
                                }
                            }
                            oneMoreRun = false;
                        }
                    }else{
                        // if pedestal not yet active & rerun
                        if(this.pedestalActive == false) {
                            this.pedestalActive = true;
                            oneMoreRun = true;
                        } else oneMoreRun = false;
                    }
                }else{
                    oneMoreRun = false;
                }
            }
            // cleanup
            this.flatChannelNorms = null;
        }

        // Runs only when a map file was given; the map is read once from its band 0 into
        // samplesBuffer and serves every light band.
        if(this.badPixelFile != null){
            // get the bad pixel map samples
            samplesBuffer = new int[pixelCount];
            ((BufferedImage) masterBadPixelMap[1]).getRaster().getSamples(0, 0, calibWidth, calibHeight, 0, samplesBuffer);
            // setup convolution kernel
            kernelSigma = 12.0d;
            // With sigma 12, ceil(24) = 24 is even, so the size becomes 25, and the center and
            // half width are both 12.
            kernelSize = (int) Math.ceil(2.0d * kernelSigma);
            // Forcing an odd size gives the kernel a central element at kernelHalfWidth.
            if((kernelSize & 1) == 0) ++kernelSize;
            kernelCenter = (double) ((kernelSize - 1) / 2);
            kernelHalfWidth = (kernelSize - 1) / 2;
            // buildKernel reads kernelCenter, so the center has to be set before this call.
            buildKernel(kernelSigma);
            
            // test for cancelled
            if(isCancelled() == true){
                return null;
            }

            // correct each band independently
            if(badPixelBands == lightBands){
                // go bandwise
                for(int band=0; band < lightBands; ++band){
                    // get current band
                    channelBuffer = new double[pixelCount];
                    ((BufferedImage) this.imageData[1]).getRaster().getSamples(0, 0, calibWidth, calibHeight, band, channelBuffer);
                    // create worker array
                    BadPixelMapCalibratorWorker[] bpmCalWorkers = new BadPixelMapCalibratorWorker[AstroPixelProcessor.threadCount];
                    // start workers
                    for(int i=0; i < AstroPixelProcessor.threadCount; ++i){
                        // Each light band is read into channelBuffer, corrected by the band
                        // workers and written back; a map whose band count is neither 1 nor the
                        // light's count skips this whole pass.
                        bpmCalWorkers[i] = new BadPixelMapCalibratorWorker(this, indices[i][0], indices[i][1]);
                        AstroPixelProcessor.executorB.submit(bpmCalWorkers[i]);
                    }
                    // wait for all workers to finish
                    for(int i=0; i < AstroPixelProcessor.threadCount; ++i){
                        while(!bpmCalWorkers[i].isDone()){
                            try{Thread.sleep(1);} catch (InterruptedException e){
                                // if cancelled then cancel workers too
                                if(bpmCalWorkers != null){
                                    for(int k=0; k< AstroPixelProcessor.threadCount; ++k){
                                        if(bpmCalWorkers[k] != null){
                                            if(bpmCalWorkers[k].isDone() == false){
                                                bpmCalWorkers[k].cancel(true);
                                            }
                                            bpmCalWorkers[k] = null;
                                        }
                                    }
                                }
                                return null;
                            }
                            if(i == 0){
                                // Example: three bands, band 1, first worker at 50 gives 1/3*0.7 +
                                // 50*(2/3)*0.7 + 25 = 0.23 + 23.33 + 25, shown as 48.
                                setProgress((int) ((double) band / lightBands * 0.7 + bpmCalWorkers[i].getProgress() * ((band + 1.0) / lightBands) * 0.7 + 25.0));
                            }
                        }
                        try{
                            bpmCalWorkers[i].get();
                            // clean-up
                            bpmCalWorkers[i] = null;
                        } catch (InterruptedException e) {
                            this.cancel(true);
                        } catch (ExecutionException e) {
                            this.cancel(true);
                        } catch (CancellationException e){
                            this.cancel(true);
                        }
                        if(isCancelled() == true){
                            // if cancelled then cancel workers too
                            if(bpmCalWorkers != null){
                                for(int k=0; k< AstroPixelProcessor.threadCount; ++k){
                                    if(bpmCalWorkers[k] != null){
                                        if(bpmCalWorkers[k].isDone() == false){
                                            bpmCalWorkers[k].cancel(true);
                                        }
                                        bpmCalWorkers[k] = null;
                                    }
                                }
                            }
                            return null;
                        }
                    }
                    // set new band
                    ((BufferedImage) this.imageData[1]).getRaster().setSamples(0, 0, calibWidth, calibHeight, band, channelBuffer);
                    // save memory
                    channelBuffer = null;
                }
            }else if(badPixelBands == 1){
                // A one-band map corrects each light band through the same steps; since
                // samplesBuffer already holds band 0 of the map, this branch runs exactly like the
                // matching-band branch.
                for(int band=0; band < lightBands; ++band){
                    channelBuffer = new double[pixelCount];
                    ((BufferedImage) this.imageData[1]).getRaster().getSamples(0, 0, calibWidth, calibHeight, band, channelBuffer);
                    // create worker array
                    BadPixelMapCalibratorWorker[] bpmCalWorkers = new BadPixelMapCalibratorWorker[AstroPixelProcessor.threadCount];
                    // start workers
                    for(int i=0; i < AstroPixelProcessor.threadCount; ++i){
                        bpmCalWorkers[i] = new BadPixelMapCalibratorWorker(this, indices[i][0], indices[i][1]);
                        AstroPixelProcessor.executorB.submit(bpmCalWorkers[i]);
                    }
                    // wait for all workers to finish
                    for(int i=0; i < AstroPixelProcessor.threadCount; ++i){
                        while(!bpmCalWorkers[i].isDone()){
                            try{Thread.sleep(1);} catch (InterruptedException e){
                                // if cancelled then cancel workers too
                                if(bpmCalWorkers != null){
                                    for(int k=0; k< AstroPixelProcessor.threadCount; ++k){
                                        if(bpmCalWorkers[k] != null){
                                            if(bpmCalWorkers[k].isDone() == false){
                                                bpmCalWorkers[k].cancel(true);
                                            }
                                            bpmCalWorkers[k] = null;
                                        }
                                    }
                                }
                                return null;
                            }
                            if(i == 0){
                                setProgress((int) ((double) band / lightBands * 0.7 + bpmCalWorkers[i].getProgress() * ((band + 1.0) / lightBands) * 0.7 + 25.0));
                            }
                        }
                        try{
                            bpmCalWorkers[i].get();
                            // clean-up
                            bpmCalWorkers[i] = null;
                        } catch (InterruptedException e) {
                            this.cancel(true);
                        } catch (ExecutionException e) {
                            this.cancel(true);
                        } catch (CancellationException e){
                            this.cancel(true);
                        }
                        // test for cancelled
                        if(isCancelled() == true){
                            // if cancelled then cancel workers too
                            if(bpmCalWorkers != null){
                                for(int k=0; k< AstroPixelProcessor.threadCount; ++k){
                                    if(bpmCalWorkers[k] != null){
                                        if(bpmCalWorkers[k].isDone() == false){
                                            bpmCalWorkers[k].cancel(true);
                                        }
                                        bpmCalWorkers[k] = null;
                                    }
                                }
                            }
                            return null;
                        }
                    }
                    // set the result
                    ((BufferedImage) this.imageData[1]).getRaster().setSamples(0, 0, calibWidth, calibHeight, band, channelBuffer);
                    // save memory
                    channelBuffer = null;
                }
            }
            // clean-up
            channelBuffer = null;
            // The map buffers and kernel are released before the cosmetic pass builds its own.
            samplesBuffer = null;
            kernel = null;
        }
        
        // AUTOMATIC CORRECTION OF HOT PIXELS AND HOT AND COLD COLUMNS
        if((this.hotPixelEnabled | this.coldColumnEnabled | this.hotColumnEnabled)) {
            // Runs when any of the three corrections is on; each one logs whether it is enabled
            // and with which kappa.
            String debugHotPixels = "2) CALIBRATE: Cosmetic Correction: hot pixel correction disabled";
            if(this.hotPixelEnabled)  debugHotPixels = "2) CALIBRATE: Cosmetic Correction: hot pixel correction enabled with kappa " + this.hotPixelKappa;
            String debugColdColumns = "2) CALIBRATE: Cosmetic Correction: cold column correction disabled";
            if(this.coldColumnEnabled) debugColdColumns = "2) CALIBRATE: Cosmetic Correction: cold column correction enabled with kappa " + this.coldColumnKappa;
            String debugHotColumns = "2) CALIBRATE: Cosmetic Correction: hot column correction disabled";
            if(this.hotColumnEnabled) debugHotColumns = "2) CALIBRATE: Cosmetic Correction: hot column correction enabled with kappa " + this.hotColumnKappa;
            ConsolePanel.writeLine("2) CALIBRATE: Cosmetic Correction: starting Cosmetic Correction..." + System.lineSeparator() + debugHotPixels + System.lineSeparator() + debugColdColumns +
            System.lineSeparator() + debugHotColumns);
            // setup convolution kernel
            kernelSigma = 12.0d;
            // Rebuilt here because the map pass releases the kernel when it ends; the values are
            // the same as before.
            kernelSize = (int) Math.ceil(2.0d * kernelSigma);
            if((kernelSize & 1) == 0) ++kernelSize;
            kernelCenter = (double) ((kernelSize - 1) / 2);
            kernelHalfWidth = (kernelSize - 1) / 2;
            buildKernel(kernelSigma);

            // pixelCount switches to the light size, replacing the map size, and the hot pixel
            // counter is then set to -1.
            pixelCount = lightWidth * lightHeight;
            // hot pixel counter
            this.hotPixelCount = -1;

            // different means of automatic correction depending on mono or CFA frame
            if(lightBands == 1){
                // Mono data: all corrections work on band 0 through channelBuffer.
                ConsolePanel.writeLine("2) CALIBRATE: Cosmetic Correction: monochrome data");
                // The calibration size fields are reset to the light's, so the band splits and
                // workers below use the full frame.
                this.badPixelBands = lightBands;
                this.calibWidth = lightWidth;
                this.calibHeight = lightHeight;
                // use identity map
                samplesBuffer = new int[pixelCount];
                // 127 marks every pixel as neutral; hot columns are later marked 255 and cold ones
                // 0 in this same buffer.
                for(int i=0; i< pixelCount; ++i)  samplesBuffer[i] = 127;
                // copy actual channel data
                channelBuffer = new double[pixelCount];
                ((BufferedImage) this.imageData[1]).getRaster().getSamples(0, 0, lightWidth, lightHeight, 0, channelBuffer);
                ConsolePanel.writeLine("2) CALIBRATE: Cosmetic Correction: creating cosmetic Hot Pixel Map...");
                // The static normalizationScale takes the hot pixel kappa before the analysis
                // starts; all instances share it, and the last value written wins.
                normalizationScale = this.hotPixelKappa;
                // no channel dependent scaling, set memory to false
                boolean memory = false;
                // Location and scale estimators are chosen by fixed positions in the shared
                // estimator name lists.
                String polish_string = AstroPixelProcessor.locationEstimators[1];
                String polish = AstroPixelProcessor.scaleEstimators[0];
                // tiles & tiling
                int scale = 32;
                // Tiles of scale 32 are computed for the whole frame, and the same tiling is also
                // handed to the worker through setResults before it runs.
                Object[] tilesTiling = AnalyserMemory.computeTiles(lightWidth, lightHeight, scale, 0, memory);
                int[][] tiles = (int[][]) tilesTiling[0];
                LokationAndScaleEstimateWorker worker = new LokationAndScaleEstimateWorker(null, channelBuffer, polish_string, polish, true, scale, lightWidth, lightHeight, false, 0, tiles, memory);
                // set the remembered tiles & tiling
                worker.setResults(tilesTiling);
                IntegrationController.locationPool.submit(worker);
                // wait for worker to finish and check for cancel
                while(worker.isDone() != true){
                    try{Thread.sleep(1);} catch (InterruptedException e){}
                    if(isCancelled() == true){
                        worker.cancel(true);
                        return null;
                    }
                }
                // An execution failure in the estimate worker is shown in an error dialog; any
                // failure cancels this worker, and the check below returns.
                try{worker.get();} catch (InterruptedException e){
                    this.cancel(true);
                } catch (ExecutionException e){
                    WorkerErrorDialog.showWorkerError(e, new String("LokationAndScaleEstimateWorker"));
                    this.cancel(true);
                } catch (CancellationException e){
                    this.cancel(true);
                }
                // test if cancelled
                if(isCancelled() == true){
                    return null;
                }
                // Index 0 holds the tile map, 1 and 2 the per-channel location and scale arrays,
                // and 3 to 8 integers describing the tiling, all of which feed the later workers.
                Object[] resultStruct = worker.getOutputs();
                // the location tiling
                int[][]  locationMap = (int[][]) resultStruct[0];
                // the location and scale estimates
                double[][] estimates = (double[][]) resultStruct[1];
                double[][] scaleEstimates = (double[][]) resultStruct[2];
                // the memory tiling
                int tilesUsed = (int) resultStruct[3];
                // These six tiling integers and tileDimsLocScale are passed unchanged to every
                // stripe and apply worker below.
                int widthUsed = (int) resultStruct[4];
                int heightUsed = (int) resultStruct[5];
                int tileWidthUsed = (int) resultStruct[6];
                int tileHeightUsed = (int) resultStruct[7];
                int subScaleUsed = (int) resultStruct[8];
                int numberTiles = locationMap.length;
                // Packs two tile-map values per tile with that tile's channel-0 location and scale
                // into four rows, one column per tile.
                double[][] tileDimsLocScale = new double[4][numberTiles];
                for(int i=0; i< numberTiles; ++i){
                    tileDimsLocScale[0][i] = locationMap[i][0];
                    tileDimsLocScale[1][i] = locationMap[i][1];
                    tileDimsLocScale[2][i] = estimates[0][i];
                    tileDimsLocScale[3][i] = scaleEstimates[0][i];
                }
                // The worker's outputs are cleared once they have been copied into
                // tileDimsLocScale.
                worker.clearOutputs();
                    
                // create hot pixel map if requested
                if(this.hotPixelEnabled){
                    // create hot pixel list using stripe workers
                    int downSampleFactor = 32;
                    // stripe height
                    int stripeHeight = lightHeight / downSampleFactor;
                    // Example: height 3000 gives 32 stripes of 93 rows; the first starts at row 2,
                    // and the last runs from 2883 to 2998, taking the 24 rows left over.
                    HotPixelSliceWorker[] stripeWorkers = new HotPixelSliceWorker[downSampleFactor];
                    for(int i=0; i< downSampleFactor; ++i){
                        // vertical start and end of the stripe
                        int start = i * stripeHeight;
                        int end = start + stripeHeight;
                        if(start < 2) start = 2;
                        // The last stripe always ends at lightHeight - 2, which absorbs the rows
                        // left over by the integer division.
                        if(end > (lightHeight - 2) || i == downSampleFactor - 1) end = lightHeight - 2;
                        stripeWorkers[i] = new HotPixelSliceWorker(this, start, end, heightUsed, tileWidthUsed, tileHeightUsed, subScaleUsed,
                        tilesUsed, widthUsed, tileDimsLocScale);
                        AstroPixelProcessor.executorB.submit(stripeWorkers[i]);
                    }
                    // wait for all workers to finish
                    for(int i=0; i< downSampleFactor; ++i){
                        // Stripe workers are awaited in order, without progress updates.
                        while (!stripeWorkers[i].isDone()) {
                            try{Thread.sleep(1);} catch (InterruptedException e){
                                // if cancelled then cancel workers too
                                if(stripeWorkers != null){
                                    for(int k=0; k< downSampleFactor; ++k){
                                        if(stripeWorkers[k] != null){
                                            if(stripeWorkers[k].isDone() == false){
                                                stripeWorkers[k].cancel(true);
                                            }
                                            stripeWorkers[k] = null;
                                        }
                                    }
                                }
                                return null;
                            }
                        }
                        try{
                            stripeWorkers[i].get();
                            // clean-up
                            stripeWorkers[i] = null;
                        } catch (InterruptedException e) {
                            this.cancel(true);
                        } catch (ExecutionException e) {
                            this.cancel(true);
                        } catch (CancellationException e){
                            this.cancel(true);
                        }
                        if(isCancelled() == true){
                            // if cancelled then cancel workers too
                            if(stripeWorkers != null){
                                for(int k=0; k< downSampleFactor; ++k){
                                    if(stripeWorkers[k] != null){
                                        if(stripeWorkers[k].isDone() == false){
                                            stripeWorkers[k].cancel(true);
                                        }
                                        stripeWorkers[k] = null;
                                    }
                                }
                            }
                            return null;
                        }
                    }
                    // clean up
                    if(stripeWorkers != null){
                        // After a normal wait every slot is already null, so this loop only acts
                        // on references that remain.
                        for(int k=0; k< downSampleFactor; ++k){
                            if(stripeWorkers[k] != null){
                                if(stripeWorkers[k].isDone() == false){
                                    stripeWorkers[k].cancel(true);
                                }
                                stripeWorkers[k] = null;
                            }
                        }
                    }

                    // now correct hot pixels
                    int workerBufferRows = calibHeight / AstroPixelProcessor.threadCount + 1;
                    // The same row split as before, but clamped to rows 2 to calibHeight - 2 to
                    // keep a two-pixel border. Example: 3000 rows and 8 threads give band 0 from 2
                    // to 376 and band 7 from 2632 to 2998.
                    int bufferIndices[][] = new int[AstroPixelProcessor.threadCount][2];
                    for(int i=0; i < AstroPixelProcessor.threadCount; ++i){
                        // store buffer indices for threaded access
                        bufferIndices[i][0] = i * workerBufferRows;
                        bufferIndices[i][1] = i * workerBufferRows + workerBufferRows;
                        // keep a border of 2 pixels
                        if(bufferIndices[i][0] < 2) bufferIndices[i][0] = 2;
                        if(bufferIndices[i][1] > (calibHeight - 2)) bufferIndices[i][1] = calibHeight - 2;
                    }
                    BadPixelMapCalibratorWorker[] bpmCalWorkers = new BadPixelMapCalibratorWorker[AstroPixelProcessor.threadCount];
                    // start workers
                    for(int i=0; i < AstroPixelProcessor.threadCount; ++i){
                        // The worker class from the bad pixel map pass is reused for this
                        // correction, now over the border-clamped bands.
                        bpmCalWorkers[i] = new BadPixelMapCalibratorWorker(this, bufferIndices[i][0], bufferIndices[i][1]);
                        AstroPixelProcessor.executorB.submit(bpmCalWorkers[i]);
                    }
                    // wait for all workers to finish
                    for(int i=0; i < AstroPixelProcessor.threadCount; ++i){
                        while(!bpmCalWorkers[i].isDone()){
                            try{Thread.sleep(1);} catch (InterruptedException e){
                                // if cancelled then cancel workers too
                                if(bpmCalWorkers != null){
                                    for(int k=0; k< AstroPixelProcessor.threadCount; ++k){
                                        if(bpmCalWorkers[k] != null){
                                            if(bpmCalWorkers[k].isDone() == false){
                                                bpmCalWorkers[k].cancel(true);
                                            }
                                            bpmCalWorkers[k] = null;
                                        }
                                    }
                                }
                                return null;
                            }
                        }
                        try{
                            bpmCalWorkers[i].get();
                            // clean-up
                            bpmCalWorkers[i] = null;
                        } catch (InterruptedException e) {
                            this.cancel(true);
                        } catch (ExecutionException e) {
                            this.cancel(true);
                        } catch (CancellationException e){
                            this.cancel(true);
                        }
                        // test for cancelled
                        if(isCancelled() == true){
                            // if cancelled then cancel workers too
                            if(bpmCalWorkers != null){
                                for(int k=0; k< AstroPixelProcessor.threadCount; ++k){
                                    if(bpmCalWorkers[k] != null){
                                        if(bpmCalWorkers[k].isDone() == false){
                                            bpmCalWorkers[k].cancel(true);
                                        }
                                        bpmCalWorkers[k] = null;
                                    }
                                }
                            }
                            return null;
                        }
                    }
                    // hotPixelCount started at -1, so after n calls to nextHotPixelCount it holds
                    // n - 1, which is what is logged; with no calls it logs -1.
                    ConsolePanel.writeLine("2) CALIBRATE: Cosmetic Correction: number of cosmetically corrected hot pixels: " + this.hotPixelCount);
                    
                    // set the result
                    ((BufferedImage) this.imageData[1]).getRaster().setSamples(0, 0, lightWidth, lightHeight, 0, channelBuffer);
                    // save memory
                    channelBuffer = null;
                }else{
                    // no hot pixel correction
                    ConsolePanel.writeLine("2) CALIBRATE: Cosmetic Correction: no hot pixel correction...");
                }

                if(this.hotColumnEnabled){
                    // Eight stripes for columns; with height 3000 each stripe is 375 rows.
                    int downSampleFactor = 8;
                    int stripeHeight = lightHeight / downSampleFactor;
                    // hot column correction, iterate max 5 times
                    hotcol:
                    for(int iteration = 0; iteration < 5; ++iteration){
                        // column samples of all stripes
                        hotColumnSamples = new float[3][lightWidth * downSampleFactor];
                        // copy actual channel data
                        channelBuffer = new double[pixelCount];
                        ((BufferedImage) this.imageData[1]).getRaster().getSamples(0, 0, lightWidth, lightHeight, 0, channelBuffer);
                        // create worker array and start workers
                        HotColumnSliceWorker[] stripeWorkers = new HotColumnSliceWorker[downSampleFactor];
                        // Each iteration re-reads the channel from the image, so it sees the
                        // correction written by the previous iteration.
                        for(int i=0; i < downSampleFactor; ++i){
                            // vertical start and end of the stripe
                            int start = i * stripeHeight;
                            int end = start + stripeHeight;
                            if(start < 2) start = 2;
                            if(end > (lightHeight - 2) || i == downSampleFactor - 1) end = lightHeight - 2;
                            stripeWorkers[i] = new HotColumnSliceWorker(this, start, end, i, heightUsed, tileWidthUsed, tileHeightUsed, subScaleUsed,
                            tilesUsed, widthUsed, tileDimsLocScale);
                            AstroPixelProcessor.executorB.submit(stripeWorkers[i]);
                        }
                        // wait for all workers to finish
                        for(int i=0; i < downSampleFactor; ++i){
                            while (!stripeWorkers[i].isDone()) {
                                try{Thread.sleep(1);} catch (InterruptedException e){
                                    // if cancelled then cancel workers too
                                    if(stripeWorkers != null){
                                        for(int k=0; k< downSampleFactor; ++k){
                                            if(stripeWorkers[k] != null){
                                                if(stripeWorkers[k].isDone() == false){
                                                    stripeWorkers[k].cancel(true);
                                                }
                                                stripeWorkers[k] = null;
                                            }
                                        }
                                    }
                                    return null;
                                }
                            }
                            try{
                                stripeWorkers[i].get();
                                // clean-up
                                stripeWorkers[i] = null;
                            } catch (InterruptedException e) {
                                this.cancel(true);
                            } catch (ExecutionException e) {
                                this.cancel(true);
                            } catch (CancellationException e){
                                this.cancel(true);
                            }
                            if(isCancelled() == true){
                                // if cancelled then cancel workers too
                                if(stripeWorkers != null){
                                    for(int k=0; k< downSampleFactor; ++k){
                                        if(stripeWorkers[k] != null){
                                            if(stripeWorkers[k].isDone() == false){
                                                stripeWorkers[k].cancel(true);
                                            }
                                            stripeWorkers[k] = null;
                                        }
                                    }
                                }
                                return null;
                            }
                        }
                        // clean up
                        if(stripeWorkers != null){
                            for(int k=0; k< downSampleFactor; ++k){
                                if(stripeWorkers[k] != null){
                                    if(stripeWorkers[k].isDone() == false){
                                        stripeWorkers[k].cancel(true);
                                    }
                                    stripeWorkers[k] = null;
                                }
                            }
                        }
                        // transpose the column samples and sort them
                        float[][] sortMatrix2 = MatrixOperations.transpose(hotColumnSamples);
                        // sortMatrix2 is used as rows of three values: [0] is compared with the
                        // threshold, [1] is a column and [2] a stripe number; the sort order comes
                        // from the comparator.
                        Arrays.sort(sortMatrix2, new RowDescComparatorA(this));
                        // location and scale of the column samples
                        float median2 = StatisticsUtils.median(hotColumnSamples[0], true);
                        // The threshold is median + kappa*MAD over all of row 0 of the samples.
                        // Example: median 0.020, MAD 0.001 and kappa 3 give 0.023.
                        float mad2 = StatisticsUtils.scaledMedianAbsoluteDeviation(hotColumnSamples[0], median2);
                        // threshold is then: median + kappa * mad
                        float hotColThreshold = median2 + this.hotColumnKappa * mad2;
                        ConsolePanel.writeLine("2) CALIBRATE: Cosmetic Correction: found hot column threshold...");
                        int totalCorrectedColumnParts = 0;
                        // The map is reset to 127 on each iteration, so it only holds this
                        // iteration's columns.
                        for(int col = 0; col < pixelCount; ++col) samplesBuffer[col] = 127;
                        // mark the column parts above the threshold, three stripes each
                        for(int row = 0; row < lightWidth; ++row){
                            // Only the first lightWidth entries in sorted order are checked, out
                            // of lightWidth*8.
                            if(sortMatrix2[row][0] > hotColThreshold){
                                // Marks three stripes around the entry's stripe number s, rows (s
                                // - 1)*h up to (s + 2)*h. Example: s 3 with stripe height 375
                                // gives rows 750 to 1874; rows outside the image are skipped.
                                int startSlice = (Math.round(sortMatrix2[row][2]) - 1) * stripeHeight;
                                int endSlice = startSlice + 3 * stripeHeight;
                                int column = Math.round(sortMatrix2[row][1]);
                                // The count rises once per entry over the threshold, even when all
                                // of its pixels end up skipped.
                                ++totalCorrectedColumnParts;
                                for(int y = startSlice; y < endSlice; ++y){
                                    if(y >= 0 && y < lightHeight){
                                        int current = column + y * lightWidth;
                                        // don't mark next to an already marked pixel
                                        if(samplesBuffer[current-1] != 255 && samplesBuffer[current+1] != 255){
                                            // A pixel is marked 255 only when neither horizontal
                                            // neighbour is already 255, so two adjacent columns
                                            // are not both marked in the same rows.
                                            samplesBuffer[current] = 255;
                                        }
                                    }
                                }
                            }
                        }
                        ConsolePanel.writeLine("2) CALIBRATE: Cosmetic Correction: number of cosmetically corrected hot column parts: " + totalCorrectedColumnParts);
                        // do we iterate again ?
                        boolean more = true;
                        // Stopping rule: stop after iteration 0 below 10 parts, then below 100,
                        // 1000, 2500 and 5000, and never run more than five iterations. Example:
                        // 25 parts in iteration 0 continue, 40 in iteration 1 stop.
                        if(iteration == 0){
                            if(totalCorrectedColumnParts < 10) more = false;
                        }else if(iteration == 1){
                            if(totalCorrectedColumnParts < 100) more = false;
                        }else if(iteration == 2){
                            if(totalCorrectedColumnParts < 1000) more = false;
                        }else if(iteration == 3){
                            if(totalCorrectedColumnParts < 2500) more = false;
                        }else if(iteration == 4 && totalCorrectedColumnParts < 5000){
                            more = false;
                        }
                        // The samples are released before the map is applied, since the next
                        // iteration allocates new ones.
                        hotColumnSamples = null;
                        // worker buffer indices for memory access
                        int workerBufferRows = calibHeight / AstroPixelProcessor.threadCount + 1;
                        // Band bounds are computed afresh each iteration, clamped to rows 2 to
                        // calibHeight - 2.
                        int bufferIndices[][] = new int[AstroPixelProcessor.threadCount][2];
                        for(int i=0; i < AstroPixelProcessor.threadCount; ++i){
                            bufferIndices[i][0] = i * workerBufferRows;
                            bufferIndices[i][1] = i * workerBufferRows + workerBufferRows;
                            // keep a border of 2 pixels
                            if(bufferIndices[i][0] < 2) bufferIndices[i][0] = 2;
                            if(bufferIndices[i][1] > (calibHeight - 2)) bufferIndices[i][1] = calibHeight - 2;
                        }
                        ConsolePanel.writeLine("2) CALIBRATE: Cosmetic Correction: applying the cosmetic Hot Column Map...");
                        // The column map is applied to channelBuffer over the clamped bands and
                        // band 0 is written back; the stop decision takes effect only after this
                        // write.
                        ColumnMapApplyWorker[] corrWorkers = new ColumnMapApplyWorker[AstroPixelProcessor.threadCount];
                        // start workers
                        for(int i=0; i < AstroPixelProcessor.threadCount; ++i){
                            corrWorkers[i] = new ColumnMapApplyWorker(this, bufferIndices[i][0], bufferIndices[i][1], heightUsed, tileWidthUsed, tileHeightUsed, subScaleUsed,
                            tilesUsed, widthUsed, tileDimsLocScale);
                            AstroPixelProcessor.executorB.submit(corrWorkers[i]);
                        }
                        // wait for all workers to finish
                        for(int i=0; i < AstroPixelProcessor.threadCount; ++i){
                            while(!corrWorkers[i].isDone()){
                                try{Thread.sleep(1);} catch (InterruptedException e){
                                    // if cancelled then cancel workers too
                                    if(corrWorkers != null){
                                        for(int k=0; k< AstroPixelProcessor.threadCount; ++k){
                                            if(corrWorkers[k] != null){
                                                if(corrWorkers[k].isDone() == false){
                                                    corrWorkers[k].cancel(true);
                                                }
                                                corrWorkers[k] = null;
                                            }
                                        }
                                    }
                                    return null;
                                }
                            }
                            try{
                                corrWorkers[i].get();
                                // clean-up
                                corrWorkers[i] = null;
                            } catch (InterruptedException e) {
                                this.cancel(true);
                            } catch (ExecutionException e) {
                                this.cancel(true);
                            } catch (CancellationException e){
                                this.cancel(true);
                            }
                            if(isCancelled() == true){
                                // if cancelled then cancel workers too
                                if(corrWorkers != null){
                                    for(int k=0; k< AstroPixelProcessor.threadCount; ++k){
                                        if(corrWorkers[k] != null){
                                            if(corrWorkers[k].isDone() == false){
                                                corrWorkers[k].cancel(true);
                                            }
                                            corrWorkers[k] = null;
                                        }
                                    }
                                }
                                return null;
                            }
                        }
                        // set the result
                        ((BufferedImage) this.imageData[1]).getRaster().setSamples(0, 0, lightWidth, lightHeight, 0, channelBuffer);
                        // save memory
                        channelBuffer = null;
                        // Leaves the labelled loop after the current iteration's map has been
                        // applied.
                        if(!more) break hotcol;
                    }
                }else{
                    // no hot column correction
                    ConsolePanel.writeLine("2) CALIBRATE: Cosmetic Correction: no hot column correction...");
                }

                if(this.coldColumnEnabled){
                    // Cold columns go through the same stripe, threshold, mark and apply steps, on
                    // the image as left by the hot column pass.
                    int downSampleFactor = 8;
                    int stripeHeight = lightHeight / downSampleFactor;
                    // cold column correction, iterate max 5 times
                    coldcol:
                    for(int iteration = 0; iteration < 5; ++iteration){
                        // column samples of all stripes
                        coldColumnSamples = new float[3][lightWidth * downSampleFactor];
                        // copy actual channel data
                        channelBuffer = new double[pixelCount];
                        ((BufferedImage) this.imageData[1]).getRaster().getSamples(0, 0, lightWidth, lightHeight, 0, channelBuffer);
                        // create worker array and start workers
                        ColdColumnSliceWorker[] stripeWorkers = new ColdColumnSliceWorker[downSampleFactor];
                        // Each iteration re-reads band 0 before the stripe workers start.
                        for(int i=0; i < downSampleFactor; ++i){
                            // vertical start and end of the stripe
                            int start = i * stripeHeight;
                            int end = start + stripeHeight;
                            if(start < 2) start = 2;
                            if(end > (lightHeight - 2) || i == downSampleFactor - 1) end = lightHeight - 2;
                            stripeWorkers[i] = new ColdColumnSliceWorker(this, start, end, i, heightUsed, tileWidthUsed, tileHeightUsed, subScaleUsed,
                            tilesUsed, widthUsed, tileDimsLocScale);
                            AstroPixelProcessor.executorB.submit(stripeWorkers[i]);
                        }
                        // wait for all workers to finish
                        for(int i=0; i < downSampleFactor; ++i){
                            while (!stripeWorkers[i].isDone()) {
                                try{Thread.sleep(1);} catch (InterruptedException e){
                                    // if cancelled then cancel workers too
                                    if(stripeWorkers != null){
                                        for(int k=0; k< downSampleFactor; ++k){
                                            if(stripeWorkers[k] != null){
                                                if(stripeWorkers[k].isDone() == false){
                                                    stripeWorkers[k].cancel(true);
                                                }
                                                stripeWorkers[k] = null;
                                            }
                                        }
                                    }
                                    return null;
                                }
                            }
                            try{
                                stripeWorkers[i].get();
                                // clean-up
                                stripeWorkers[i] = null;
                            } catch (InterruptedException e) {
                                this.cancel(true);
                            } catch (ExecutionException e) {
                                this.cancel(true);
                            } catch (CancellationException e){
                                this.cancel(true);
                            }
                            if(isCancelled() == true){
                                // if cancelled then cancel workers too
                                if(stripeWorkers != null){
                                    for(int k=0; k< downSampleFactor; ++k){
                                        if(stripeWorkers[k] != null){
                                            if(stripeWorkers[k].isDone() == false){
                                                stripeWorkers[k].cancel(true);
                                            }
                                            stripeWorkers[k] = null;
                                        }
                                    }
                                }
                                return null;
                            }
                        }
                        // clean up
                        if(stripeWorkers != null){
                            for(int k=0; k< downSampleFactor; ++k){
                                if(stripeWorkers[k] != null){
                                    if(stripeWorkers[k].isDone() == false){
                                        stripeWorkers[k].cancel(true);
                                    }
                                    stripeWorkers[k] = null;
                                }
                            }
                        }
                        // transpose the column samples and sort them
                        float[][] sortMatrix2 = MatrixOperations.transpose(coldColumnSamples);
                        // A separate comparator, also given this instance, orders the cold column
                        // entries.
                        Arrays.sort(sortMatrix2, new RowDescComparatorB(this));
                        // location and scale of the column samples
                        float median2 = StatisticsUtils.median(coldColumnSamples[0], true);
                        float mad2 = StatisticsUtils.scaledMedianAbsoluteDeviation(coldColumnSamples[0], median2);
                        // threshold is then: median + kappa * mad
                        float coldColThreshold = median2 + this.coldColumnKappa * mad2;
                        ConsolePanel.writeLine("2) CALIBRATE: Cosmetic Correction: found cold column threshold...");
                        int totalCorrectedColumnParts = 0;
                        // The map is cleared back to 127 so that no hot column marks carry into
                        // this pass.
                        for(int col = 0; col < pixelCount; ++col) samplesBuffer[col] = 127;
                        // mark the column parts above the threshold, three stripes each
                        for(int row = 0; row < lightWidth; ++row){
                            // Entries above median + kappa*MAD are marked, the same comparison as
                            // for hot columns; only the map value differs, 0 instead of 255.
                            if(sortMatrix2[row][0] > coldColThreshold){
                                int startSlice = (Math.round(sortMatrix2[row][2]) - 1) * stripeHeight;
                                int endSlice = startSlice + 3 * stripeHeight;
                                int column = Math.round(sortMatrix2[row][1]);
                                ++totalCorrectedColumnParts;
                                for(int y = startSlice; y < endSlice; ++y){
                                    if(y >= 0 && y < lightHeight){
                                        int current = column + y * lightWidth;
                                        // don't mark next to an already marked pixel
                                        if(samplesBuffer[current-1] != 0 && samplesBuffer[current+1] != 0){
                                            // The mirror of the hot rule: a pixel gets 0 only when
                                            // neither horizontal neighbour already holds 0.
                                            samplesBuffer[current] = 0;
                                        }
                                    }
                                }
                            }
                        }
                        ConsolePanel.writeLine("2) CALIBRATE: Cosmetic Correction: number of cosmetically corrected cold column parts: " + totalCorrectedColumnParts);
                        // do we iterate again ?
                        boolean more = true;
                        // The same stopping thresholds of 10, 100, 1000, 2500 and 5000 parts as
                        // for hot columns.
                        if(iteration == 0){
                            if(totalCorrectedColumnParts < 10) more = false;
                        }else if(iteration == 1){
                            if(totalCorrectedColumnParts < 100) more = false;
                        }else if(iteration == 2){
                            if(totalCorrectedColumnParts < 1000) more = false;
                        }else if(iteration == 3){
                            if(totalCorrectedColumnParts < 2500) more = false;
                        }else if(iteration == 4 && totalCorrectedColumnParts < 5000){
                            more = false;
                        }
                        coldColumnSamples = null;
                        // worker buffer indices for memory access
                        int workerBufferRows = calibHeight / AstroPixelProcessor.threadCount + 1;
                        int bufferIndices[][] = new int[AstroPixelProcessor.threadCount][2];
                        for(int i=0; i < AstroPixelProcessor.threadCount; ++i){
                            bufferIndices[i][0] = i * workerBufferRows;
                            bufferIndices[i][1] = i * workerBufferRows + workerBufferRows;
                            // keep a border of 2 pixels
                            if(bufferIndices[i][0] < 2) bufferIndices[i][0] = 2;
                            if(bufferIndices[i][1] > (calibHeight - 2)) bufferIndices[i][1] = calibHeight - 2;
                        }
                        ConsolePanel.writeLine("2) CALIBRATE: Cosmetic Correction: applying the cosmetic Cold Column Map...");
                        // The same apply worker class as for hot columns, over the same two-row
                        // clamped bands.
                        ColumnMapApplyWorker[] corrWorkers = new ColumnMapApplyWorker[AstroPixelProcessor.threadCount];
                        // start workers
                        for(int i=0; i < AstroPixelProcessor.threadCount; ++i){
                            corrWorkers[i] = new ColumnMapApplyWorker(this, bufferIndices[i][0], bufferIndices[i][1], heightUsed, tileWidthUsed, tileHeightUsed, subScaleUsed,
                            tilesUsed, widthUsed, tileDimsLocScale);
                            AstroPixelProcessor.executorB.submit(corrWorkers[i]);
                        }
                        // wait for all workers to finish
                        for(int i=0; i < AstroPixelProcessor.threadCount; ++i){
                            while(!corrWorkers[i].isDone()){
                                try{Thread.sleep(1);} catch (InterruptedException e){
                                    // if cancelled then cancel workers too
                                    if(corrWorkers != null){
                                        for(int k=0; k< AstroPixelProcessor.threadCount; ++k){
                                            if(corrWorkers[k] != null){
                                                if(corrWorkers[k].isDone() == false){
                                                    corrWorkers[k].cancel(true);
                                                }
                                                corrWorkers[k] = null;
                                            }
                                        }
                                    }
                                    return null;
                                }
                            }
                            try{
                                corrWorkers[i].get();
                                // clean-up
                                corrWorkers[i] = null;
                            } catch (InterruptedException e) {
                                this.cancel(true);
                            } catch (ExecutionException e) {
                                this.cancel(true);
                            } catch (CancellationException e){
                                this.cancel(true);
                            }
                            if(isCancelled() == true){
                                // if cancelled then cancel workers too
                                if(corrWorkers != null){
                                    for(int k=0; k< AstroPixelProcessor.threadCount; ++k){
                                        if(corrWorkers[k] != null){
                                            if(corrWorkers[k].isDone() == false){
                                                corrWorkers[k].cancel(true);
                                            }
                                            corrWorkers[k] = null;
                                        }
                                    }
                                }
                                return null;
                            }
                        }
                        // set the result
                        ((BufferedImage) this.imageData[1]).getRaster().setSamples(0, 0, lightWidth, lightHeight, 0, channelBuffer);
                        // save memory
                        channelBuffer = null;
                        // Leaves after the current iteration's result has been written to the
                        // image.
                        if(!more) break coldcol;
                    }
                }else{
                    // no cold column correction
                    ConsolePanel.writeLine("2) CALIBRATE: Cosmetic Correction: no cold column correction...");
                }

                // cleanup
                samplesBuffer = null;
                
            }else{
                // test to see if the data is still CFA data
                String debayeredString = "no";
                // Index 22 holds the CFA state: null counts as no, and any value other than no or
                // yes counts as yes.
                if(this.imageData[22] != null) debayeredString = (String) this.imageData[22];
                if(!debayeredString.equals("no") && !debayeredString.equals("yes")) debayeredString = "yes";
                
                // Multi-band data in state no gets no cosmetic correction at all; only the log
                // says why.
                if(debayeredString.equals("no")){
                    ConsolePanel.writeLine("2) CALIBRATE: Cosmetic Correction: Multi-Channel data -> Cosmetic Correction is Disabled !!!"
                                            + System.lineSeparator() + "2) CALIBRATE: Cosmetic Correction: already debayered data will not be corrected...");
                }else{
                    ConsolePanel.writeLine("2) CALIBRATE: Cosmetic Correction: Bayer CFA data");
                    // create monochrome CFA image
                    BufferedImage bwImage = null;
                    // Builds an image from the light on its own executor; the cosmetic analysis
                    // then works on band 0 of that image.
                    CfaImageCreator cfaConvert = new CfaImageCreator((BufferedImage) this.imageData[1]);
                    IntegrationController.cfaImageCreatorExecutor.submit(cfaConvert);
                    while(!cfaConvert.isDone()){
                        try{Thread.sleep(1);} catch (InterruptedException e){
                            cfaConvert.cancel(true);
                            return null;
                        }
                        // The creator's progress maps onto 72 to 73. Example: progress 50 gives
                        // 72.5, shown as 72.
                        setProgress((int) (cfaConvert.getProgress() * 0.01 + 72.0));
                    }
                    try{
                        bwImage = cfaConvert.get();
                    } catch (InterruptedException e) {
                        this.cancel(true);
                    } catch (ExecutionException e) {
                        // A creator failure is shown in an error dialog and cancels this worker,
                        // and the check below returns before bwImage is used.
                        WorkerErrorDialog.showWorkerError(e, new String("CFAImageCreator"));
                        this.cancel(true);
                    } catch (CancellationException e){
                        this.cancel(true);
                    }
                    // test for cancelled
                    if(isCancelled() == true){
                        return null;
                    }
                    // set the data
                    this.badPixelBands = 1;
                    this.calibWidth = lightWidth;
                    this.calibHeight = lightHeight;
                    this.pixelCount = lightWidth * lightHeight;
                    // convert BufferedImage data to simple double[] linear array
                    this.monoSamples = new double[this.pixelCount];
                    // monoSamples holds band 0 of the created image and is what the location and
                    // scale analysis runs on.
                    bwImage.getRaster().getSamples(0, 0,  lightWidth, lightHeight, 0, this.monoSamples);
                    
                    // use identity map
                    samplesBuffer = new int[pixelCount];
                    // The neutral map again starts at 127 for every pixel.
                    for(int i=0; i< pixelCount; ++i)  samplesBuffer[i] = 127;

                    // As in the mono path, the static normalizationScale takes the hot pixel kappa
                    // before the analysis.
                    normalizationScale = this.hotPixelKappa;
                    // no channel dependent scaling, set memory to false
                    boolean memory = false;
                    String polish_string = AstroPixelProcessor.locationEstimators[1];
                    String polish = AstroPixelProcessor.scaleEstimators[0];
                    // tiles & tiling
                    int scale = 32;
                    Object[] tilesTiling = AnalyserMemory.computeTiles(lightWidth, lightHeight, scale, 0, memory);
                    int[][] tiles = (int[][]) tilesTiling[0];
                    // Same scale-32 tiling as the mono path, now over monoSamples.
                    LokationAndScaleEstimateWorker worker = new LokationAndScaleEstimateWorker(null, monoSamples, polish_string, polish, true, scale, lightWidth, lightHeight, false, 0, tiles, memory);
                    // set the remembered tiles & tiling
                    worker.setResults(tilesTiling);
                    IntegrationController.locationPool.submit(worker);
                    // wait for worker to finish and check for cancel
                    while(worker.isDone() != true){
                        try{Thread.sleep(1);} catch (InterruptedException e){}
                        if(isCancelled() == true){
                            worker.cancel(true);
                            return null;
                        }
                    }
                    try{worker.get();} catch (InterruptedException e){
                        this.cancel(true);
                    } catch (ExecutionException e){
                        WorkerErrorDialog.showWorkerError(e, new String("LokationAndScaleEstimateWorker"));
                        this.cancel(true);
                    } catch (CancellationException e){
                        this.cancel(true);
                    }
                    // test if cancelled
                    if(isCancelled() == true){
                        return null;
                    }
                    Object[] resultStruct = worker.getOutputs();
                    // the location tiling
                    int[][]  locationMap = (int[][]) resultStruct[0];
                    // the location and scale estimates
                    double[][] estimates = (double[][]) resultStruct[1];
                    double[][] scaleEstimates = (double[][]) resultStruct[2];
                    // the memory tiling
                    int tilesUsed = (int) resultStruct[3];
                    int widthUsed = (int) resultStruct[4];
                    int heightUsed = (int) resultStruct[5];
                    int tileWidthUsed = (int) resultStruct[6];
                    int tileHeightUsed = (int) resultStruct[7];
                    int subScaleUsed = (int) resultStruct[8];
                    int numberTiles = locationMap.length;
                    double[][] tileDimsLocScale = new double[4][numberTiles];
                    for(int i=0; i< numberTiles; ++i){
                        tileDimsLocScale[0][i] = locationMap[i][0];
                        tileDimsLocScale[1][i] = locationMap[i][1];
                        tileDimsLocScale[2][i] = estimates[0][i];
                        tileDimsLocScale[3][i] = scaleEstimates[0][i];
                    }
                    worker.clearOutputs();

                    // prepare correct area
                    int correctWidth = calibWidth - 4;
                    // The corrected area is kept even in size: a width of 6000 gives 5996, and
                    // 6001 also gives 5996, because odd sizes subtract 5.
                    if((calibWidth % 2) == 1) correctWidth = calibWidth - 5;
                    int correctHeight = calibHeight - 4;
                    // The height follows the same rule: 4000 gives 3996 and 4001 also gives 3996.
                    if((calibHeight % 2) == 1) correctHeight = calibHeight - 5;
                    // create hot pixel correction map if requested
                    if(this.hotPixelEnabled){
                        ConsolePanel.writeLine("2) CALIBRATE: Cosmetic Correction: creating cosmetic Hot Pixel Map...");
                        // create hot pixel list using stripe workers
                        int downSampleFactor = 32;
                        // stripe height
                        int stripeHeight = correctHeight / downSampleFactor;
                        // Stripes cover rows 4 up to correctHeight. Example: correctHeight 3996
                        // gives 32 stripes of 124 rows, the first starting at 4 and the last
                        // running from 3844 to 3996.
                        HotPixelStripeWorker[] stripeWorkers = new HotPixelStripeWorker[downSampleFactor];
                        for(int i=0; i< downSampleFactor; ++i){
                            // vertical start and end of the stripe
                            int start = i * stripeHeight;
                            int end = start + stripeHeight;
                            // Stripes here are clamped to row 4 and correctHeight, wider than the
                            // two-row margin of the mono path.
                            if(start < 4) start = 4;
                            if(end > correctHeight || i == downSampleFactor - 1) end = correctHeight;
                            stripeWorkers[i] = new HotPixelStripeWorker(this, start, end, correctWidth, heightUsed, tileWidthUsed, tileHeightUsed, subScaleUsed,
                            tilesUsed, widthUsed, tileDimsLocScale);
                            AstroPixelProcessor.executorB.submit(stripeWorkers[i]);
                        }
                        // wait for all workers to finish
                        for(int i=0; i< downSampleFactor; ++i){
                            while (!stripeWorkers[i].isDone()) {
                                try{Thread.sleep(1);} catch (InterruptedException e){
                                    // if cancelled then cancel workers too
                                    if(stripeWorkers != null){
                                        for(int k=0; k< downSampleFactor; ++k){
                                            if(stripeWorkers[k] != null){
                                                if(stripeWorkers[k].isDone() == false){
                                                    stripeWorkers[k].cancel(true);
                                                }
                                                stripeWorkers[k] = null;
                                            }
                                        }
                                    }
                                    return null;
                                }
                            }
                            try{
                                stripeWorkers[i].get();
                                // clean-up
                                stripeWorkers[i] = null;
                            } catch (InterruptedException e) {
                                this.cancel(true);
                            } catch (ExecutionException e) {
                                this.cancel(true);
                            } catch (CancellationException e){
                                this.cancel(true);
                            }
                            if(isCancelled() == true){
                                // if cancelled then cancel workers too
                                if(stripeWorkers != null){
                                    for(int k=0; k< downSampleFactor; ++k){
                                        if(stripeWorkers[k] != null){
                                            if(stripeWorkers[k].isDone() == false){
                                                stripeWorkers[k].cancel(true);
                                            }
                                            stripeWorkers[k] = null;
                                        }
                                    }
                                }
                                return null;
                            }
                        }
                        // clean up
                        if(stripeWorkers != null){
                            for(int k=0; k< downSampleFactor; ++k){
                                if(stripeWorkers[k] != null){
                                    if(stripeWorkers[k].isDone() == false){
                                        stripeWorkers[k].cancel(true);
                                    }
                                    stripeWorkers[k] = null;
                                }
                            }
                        }

                        ConsolePanel.writeLine("2) CALIBRATE: Cosmetic Correction: applying the cosmetic Hot Pixel Map...");
                        // correct each band
                        for(int band=0; band < lightBands; ++band){
                            // Unlike the mono path, the hot pixel map found on the created image
                            // is applied to every light band, one band at a time.
                            channelBuffer = new double[pixelCount];
                            ((BufferedImage) this.imageData[1]).getRaster().getSamples(0, 0, lightWidth, lightHeight, band, channelBuffer);
                            // worker buffer indices for memory access
                            int workerBufferRows = calibHeight / AstroPixelProcessor.threadCount + 1;
                            // The band bounds here use the two-row clamp, although the stripes
                            // used four.
                            int bufferIndices[][] = new int[AstroPixelProcessor.threadCount][2];
                            for(int i=0; i < AstroPixelProcessor.threadCount; ++i){
                                bufferIndices[i][0] = i * workerBufferRows;
                                bufferIndices[i][1] = i * workerBufferRows + workerBufferRows;
                                // keep a border of 2 pixels
                                if(bufferIndices[i][0] < 2) bufferIndices[i][0] = 2;
                                if(bufferIndices[i][1] > (calibHeight - 2)) bufferIndices[i][1] = calibHeight - 2;
                            }
                            HotPixelApplyWorker[] bandWorkers = new HotPixelApplyWorker[AstroPixelProcessor.threadCount];
                            // start workers
                            for(int i=0; i < AstroPixelProcessor.threadCount; ++i){
                                // Apply workers for hot pixels each get this instance and one
                                // clamped band.
                                bandWorkers[i] = new HotPixelApplyWorker(this, bufferIndices[i][0], bufferIndices[i][1]);
                                AstroPixelProcessor.executorB.submit(bandWorkers[i]);
                            }
                            // wait for all workers to finish
                            for(int i=0; i < AstroPixelProcessor.threadCount; ++i){
                                while(!bandWorkers[i].isDone()){
                                    try{Thread.sleep(1);} catch (InterruptedException e){
                                        // if cancelled then cancel workers too
                                        if(bandWorkers != null){
                                            for(int k=0; k< AstroPixelProcessor.threadCount; ++k){
                                                if(bandWorkers[k] != null){
                                                    if(bandWorkers[k].isDone() == false){
                                                        bandWorkers[k].cancel(true);
                                                    }
                                                    bandWorkers[k] = null;
                                                }
                                            }
                                        }
                                        return null;
                                    }
                                }
                                try{
                                    bandWorkers[i].get();
                                    // clean-up
                                    bandWorkers[i] = null;
                                } catch (InterruptedException e) {
                                    this.cancel(true);
                                } catch (ExecutionException e) {
                                    this.cancel(true);
                                } catch (CancellationException e){
                                    this.cancel(true);
                                }
                                if(isCancelled() == true){
                                    // if cancelled then cancel workers too
                                    if(bandWorkers != null){
                                        for(int k=0; k< AstroPixelProcessor.threadCount; ++k){
                                            if(bandWorkers[k] != null){
                                                if(bandWorkers[k].isDone() == false){
                                                    bandWorkers[k].cancel(true);
                                                }
                                                bandWorkers[k] = null;
                                            }
                                        }
                                    }
                                    return null;
                                }
                            }
                            // set the result
                            ((BufferedImage) this.imageData[1]).getRaster().setSamples(0, 0, lightWidth, lightHeight, band, channelBuffer);
                            channelBuffer = null;
                        }
                        // Logged once after all bands, with the same n - 1 counting as in the mono
                        // path.
                        ConsolePanel.writeLine("2) CALIBRATE: Cosmetic Correction: number of cosmetically corrected hot pixels: " + this.hotPixelCount);
                    }else{
                        ConsolePanel.writeLine("2) CALIBRATE: Cosmetic Correction: no hot pixel correction...");
                    }

                    if(this.hotColumnEnabled){
                        int downSampleFactor = 8;
                        // The column stripe height uses the full lightHeight, while stripe bounds
                        // are clamped to row 4 and correctHeight.
                        int stripeHeight = lightHeight / downSampleFactor;
                        // hot column correction, iterate max 5 times
                        hotcol:
                        for(int iteration = 0; iteration < 5; ++iteration){
                            // column samples of all stripes
                            hotColumnSamples = new float[3][lightWidth * downSampleFactor];
                            HotColumnStripeWorker[] stripeWorkers = new HotColumnStripeWorker[downSampleFactor];
                            for(int i=0; i < downSampleFactor; ++i){
                                // vertical start and end of the stripe
                                int start = i * stripeHeight;
                                int end = start + stripeHeight;
                                // Example: 4000 rows with correctHeight 3996 give stripes of 500
                                // rows, the first from 4 to 500 and the last from 3500 to 3996.
                                if(start < 4) start = 4;
                                if(end > correctHeight || i == downSampleFactor - 1) end = correctHeight;
                                stripeWorkers[i] = new HotColumnStripeWorker(this, start, end, i, correctWidth, heightUsed, tileWidthUsed, tileHeightUsed, subScaleUsed,
                                tilesUsed, widthUsed, tileDimsLocScale);
                                AstroPixelProcessor.executorB.submit(stripeWorkers[i]);
                            }
                            // wait for all workers to finish
                            for(int i=0; i < downSampleFactor; ++i){
                                while (!stripeWorkers[i].isDone()) {
                                    try{Thread.sleep(1);} catch (InterruptedException e){
                                        // if cancelled then cancel workers too
                                        if(stripeWorkers != null){
                                            for(int k=0; k< downSampleFactor; ++k){
                                                if(stripeWorkers[k] != null){
                                                    if(stripeWorkers[k].isDone() == false){
                                                        stripeWorkers[k].cancel(true);
                                                    }
                                                    stripeWorkers[k] = null;
                                                }
                                            }
                                        }
                                        return null;
                                    }
                                }
                                try{
                                    stripeWorkers[i].get();
                                    // clean-up
                                    stripeWorkers[i] = null;
                                } catch (InterruptedException e) {
                                    this.cancel(true);
                                } catch (ExecutionException e) {
                                    this.cancel(true);
                                } catch (CancellationException e){
                                    this.cancel(true);
                                }
                                if(isCancelled() == true){
                                    // if cancelled then cancel workers too
                                    if(stripeWorkers != null){
                                        for(int k=0; k< downSampleFactor; ++k){
                                            if(stripeWorkers[k] != null){
                                                if(stripeWorkers[k].isDone() == false){
                                                    stripeWorkers[k].cancel(true);
                                                }
                                                stripeWorkers[k] = null;
                                            }
                                        }
                                    }
                                    return null;
                                }
                            }
                            // clean up
                            if(stripeWorkers != null){
                                for(int k=0; k< downSampleFactor; ++k){
                                    if(stripeWorkers[k] != null){
                                        if(stripeWorkers[k].isDone() == false){
                                            stripeWorkers[k].cancel(true);
                                        }
                                        stripeWorkers[k] = null;
                                    }
                                }
                            }
                            // transpose the column samples and sort them
                            float[][] sortMatrix2 = MatrixOperations.transpose(hotColumnSamples);
                            // A third comparator orders the CFA hot column entries.
                            Arrays.sort(sortMatrix2, new RowDescComparatorC(this));
                            // location and scale of the column samples
                            float median2 = StatisticsUtils.median(hotColumnSamples[0], true);
                            float mad2 = StatisticsUtils.scaledMedianAbsoluteDeviation(hotColumnSamples[0], median2);
                            // threshold is then: median + kappa * mad
                            float hotColThreshold = median2 + this.hotColumnKappa * mad2;
                            ConsolePanel.writeLine("2) CALIBRATE: Cosmetic Correction: found hot column threshold...");
                            int totalCorrectedColumnParts = 0;
                            // The map is cleared to 127 on each iteration, as in the mono path.
                            for(int col = 0; col < pixelCount; ++col) samplesBuffer[col] = 127;
                            // mark the column parts above the threshold, three stripes each
                            for(int row = 0; row < lightWidth; ++row){
                                if(sortMatrix2[row][0] > hotColThreshold){
                                    // Marking uses the full-height stripe size, three stripes
                                    // around the entry's stripe number, and skips rows outside the
                                    // image.
                                    int startSlice = (Math.round(sortMatrix2[row][2]) - 1) * stripeHeight;
                                    int endSlice = startSlice + 3 * stripeHeight;
                                    int column = Math.round(sortMatrix2[row][1]);
                                    ++totalCorrectedColumnParts;
                                    for(int y = startSlice; y < endSlice; ++y){
                                        if(y >= 0 && y < lightHeight){
                                            int current = column + y * lightWidth;
                                            // don't mark next to an already marked pixel
                                            if(samplesBuffer[current-1] != 255 && samplesBuffer[current+1] != 255){
                                                samplesBuffer[current] = 255;
                                            }
                                        }
                                    }
                                }
                            }
                            ConsolePanel.writeLine("2) CALIBRATE: Cosmetic Correction: number of cosmetically corrected hot column parts: " + totalCorrectedColumnParts);
                            // do we iterate again ?
                            boolean more = true;
                            if(iteration == 0){
                                if(totalCorrectedColumnParts < 10) more = false;
                            }else if(iteration == 1){
                                if(totalCorrectedColumnParts < 100) more = false;
                            }else if(iteration == 2){
                                if(totalCorrectedColumnParts < 1000) more = false;
                            }else if(iteration == 3){
                                if(totalCorrectedColumnParts < 2500) more = false;
                            }else if(iteration == 4 && totalCorrectedColumnParts < 5000){
                                more = false;
                            }
                            hotColumnSamples = null;
                            ConsolePanel.writeLine("2) CALIBRATE: Cosmetic Correction: applying the cosmetic Hot Column Map...");
                            // The column map is applied to each light band in turn, with each band
                            // read from the image and written back.
                            for(int band=0; band < lightBands; ++band){
                                channelBuffer = new double[pixelCount];
                                ((BufferedImage) this.imageData[1]).getRaster().getSamples(0, 0, lightWidth, lightHeight, band, channelBuffer);
                                // worker buffer indices for memory access
                                int workerBufferRows = calibHeight / AstroPixelProcessor.threadCount + 1;
                                int bufferIndices[][] = new int[AstroPixelProcessor.threadCount][2];
                                for(int i=0; i < AstroPixelProcessor.threadCount; ++i){
                                    bufferIndices[i][0] = i * workerBufferRows;
                                    bufferIndices[i][1] = i * workerBufferRows + workerBufferRows;
                                    // keep a border of 2 pixels
                                    if(bufferIndices[i][0] < 2) bufferIndices[i][0] = 2;
                                    if(bufferIndices[i][1] > (calibHeight - 2)) bufferIndices[i][1] = calibHeight - 2;
                                }
                                // HotColumnApplyWorker applies the CFA column map, over the
                                // two-row clamped bands.
                                HotColumnApplyWorker[] corrWorkers = new HotColumnApplyWorker[AstroPixelProcessor.threadCount];
                                // start workers
                                for(int i=0; i < AstroPixelProcessor.threadCount; ++i){
                                    corrWorkers[i] = new HotColumnApplyWorker(this, bufferIndices[i][0], bufferIndices[i][1], heightUsed, tileWidthUsed, tileHeightUsed, subScaleUsed,
                                    tilesUsed, widthUsed, tileDimsLocScale);
                                    AstroPixelProcessor.executorB.submit(corrWorkers[i]);
                                }
                                // wait for all workers to finish
                                for(int i=0; i < AstroPixelProcessor.threadCount; ++i){
                                    while(!corrWorkers[i].isDone()){
                                        try{Thread.sleep(1);} catch (InterruptedException e){
                                            // if cancelled then cancel workers too
                                            if(corrWorkers != null){
                                                for(int k=0; k< AstroPixelProcessor.threadCount; ++k){
                                                    if(corrWorkers[k] != null){
                                                        if(corrWorkers[k].isDone() == false){
                                                            corrWorkers[k].cancel(true);
                                                        }
                                                        corrWorkers[k] = null;
                                                    }
                                                }
                                            }
                                            return null;
                                        }
                                    }
                                    try{
                                        corrWorkers[i].get();
                                        // clean-up
                                        corrWorkers[i] = null;
                                    } catch (InterruptedException e) {
                                        this.cancel(true);
                                    } catch (ExecutionException e) {
                                        this.cancel(true);
                                    } catch (CancellationException e){
                                        this.cancel(true);
                                    }
                                    if(isCancelled() == true){
                                        // if cancelled then cancel workers too
                                        if(corrWorkers != null){
                                            for(int k=0; k< AstroPixelProcessor.threadCount; ++k){
                                                if(corrWorkers[k] != null){
                                                    if(corrWorkers[k].isDone() == false){
                                                        corrWorkers[k].cancel(true);
                                                    }
                                                    corrWorkers[k] = null;
                                                }
                                            }
                                        }
                                        return null;
                                    }
                                }
                                // set the result
                                ((BufferedImage) this.imageData[1]).getRaster().setSamples(0, 0, lightWidth, lightHeight, band, channelBuffer);
                                channelBuffer = null;
                            }
                            // The stop decision is acted on only after every band has been
                            // corrected.
                            if(!more) break hotcol;
                        }
                    }else{
                        ConsolePanel.writeLine("2) CALIBRATE: Cosmetic Correction: no hot column correction...");
                    }

                    if(this.coldColumnEnabled){
                        int downSampleFactor = 8;
                        // Cold columns in CFA data go through the same steps, with 0 marks in
                        // place of 255.
                        int stripeHeight = lightHeight / downSampleFactor;
                        // cold column correction, iterate max 5 times
                        coldcol:
                        for(int iteration = 0; iteration < 5; ++iteration){
                            // column samples of all stripes
                            coldColumnSamples = new float[3][lightWidth * downSampleFactor];
                            ColdColumnStripeWorker[] stripeWorkers = new ColdColumnStripeWorker[downSampleFactor];
                            for(int i=0; i < downSampleFactor; ++i){
                                // vertical start and end of the stripe
                                int start = i * stripeHeight;
                                int end = start + stripeHeight;
                                if(start < 4) start = 4;
                                if(end > correctHeight || i == downSampleFactor - 1) end = correctHeight;
                                stripeWorkers[i] = new ColdColumnStripeWorker(this, start, end, i, correctWidth, heightUsed, tileWidthUsed, tileHeightUsed, subScaleUsed,
                                tilesUsed, widthUsed, tileDimsLocScale);
                                AstroPixelProcessor.executorB.submit(stripeWorkers[i]);
                            }
                            // wait for all workers to finish
                            for(int i=0; i < downSampleFactor; ++i){
                                while (!stripeWorkers[i].isDone()) {
                                    try{Thread.sleep(1);} catch (InterruptedException e){
                                        // if cancelled then cancel workers too
                                        if(stripeWorkers != null){
                                            for(int k=0; k< downSampleFactor; ++k){
                                                if(stripeWorkers[k] != null){
                                                    if(stripeWorkers[k].isDone() == false){
                                                        stripeWorkers[k].cancel(true);
                                                    }
                                                    stripeWorkers[k] = null;
                                                }
                                            }
                                        }
                                        return null;
                                    }
                                }
                                try{
                                    stripeWorkers[i].get();
                                    // clean-up
                                    stripeWorkers[i] = null;
                                } catch (InterruptedException e) {
                                    this.cancel(true);
                                } catch (ExecutionException e) {
                                    this.cancel(true);
                                } catch (CancellationException e){
                                    this.cancel(true);
                                }
                                if(isCancelled() == true){
                                    // if cancelled then cancel workers too
                                    if(stripeWorkers != null){
                                        for(int k=0; k< downSampleFactor; ++k){
                                            if(stripeWorkers[k] != null){
                                                if(stripeWorkers[k].isDone() == false){
                                                    stripeWorkers[k].cancel(true);
                                                }
                                                stripeWorkers[k] = null;
                                            }
                                        }
                                    }
                                    return null;
                                }
                            }
                            // clean up
                            if(stripeWorkers != null){
                                for(int k=0; k< downSampleFactor; ++k){
                                    if(stripeWorkers[k] != null){
                                        if(stripeWorkers[k].isDone() == false){
                                            stripeWorkers[k].cancel(true);
                                        }
                                        stripeWorkers[k] = null;
                                    }
                                }
                            }
                            // transpose the column samples and sort them
                            float[][] sortMatrix2 = MatrixOperations.transpose(coldColumnSamples);
                            // A fourth comparator orders the CFA cold column entries.
                            Arrays.sort(sortMatrix2, new RowDescComparatorD(this));
                            // location and scale of the column samples
                            float median2 = StatisticsUtils.median(coldColumnSamples[0], true);
                            float mad2 = StatisticsUtils.scaledMedianAbsoluteDeviation(coldColumnSamples[0], median2);
                            // threshold is then: median + kappa * mad
                            float coldColThreshold = median2 + this.coldColumnKappa * mad2;
                            ConsolePanel.writeLine("2) CALIBRATE: Cosmetic Correction: found cold column threshold...");
                            int totalCorrectedColumnParts = 0;
                            // Clearing to 127 drops any hot column marks left from the pass above.
                            for(int col = 0; col < pixelCount; ++col) samplesBuffer[col] = 127;
                            // mark the column parts above the threshold, three stripes each
                            for(int row = 0; row < lightWidth; ++row){
                                if(sortMatrix2[row][0] > coldColThreshold){
                                    int startSlice = (Math.round(sortMatrix2[row][2]) - 1) * stripeHeight;
                                    int endSlice = startSlice + 3 * stripeHeight;
                                    int column = Math.round(sortMatrix2[row][1]);
                                    ++totalCorrectedColumnParts;
                                    for(int y = startSlice; y < endSlice; ++y){
                                        if(y >= 0 && y < lightHeight){
                                            int current = column + y * lightWidth;
                                            // don't mark next to an already marked pixel
                                            if(samplesBuffer[current-1] != 0 && samplesBuffer[current+1] != 0){
                                                // Marked 0 only when neither horizontal neighbour
                                                // already holds 0.
                                                samplesBuffer[current] = 0;
                                            }
                                        }
                                    }
                                }
                            }
                            ConsolePanel.writeLine("2) CALIBRATE: Cosmetic Correction: number of cosmetically corrected cold column parts: " + totalCorrectedColumnParts);
                            // do we iterate again ?
                            boolean more = true;
                            if(iteration == 0){
                                if(totalCorrectedColumnParts < 10) more = false;
                            }else if(iteration == 1){
                                if(totalCorrectedColumnParts < 100) more = false;
                            }else if(iteration == 2){
                                if(totalCorrectedColumnParts < 1000) more = false;
                            }else if(iteration == 3){
                                if(totalCorrectedColumnParts < 2500) more = false;
                            }else if(iteration == 4 && totalCorrectedColumnParts < 5000){
                                more = false;
                            }
                            coldColumnSamples = null;
                            ConsolePanel.writeLine("2) CALIBRATE: Cosmetic Correction: applying the cosmetic Cold Column Map...");
                            for(int band=0; band < lightBands; ++band){
                                channelBuffer = new double[pixelCount];
                                ((BufferedImage) this.imageData[1]).getRaster().getSamples(0, 0, lightWidth, lightHeight, band, channelBuffer);
                                // worker buffer indices for memory access
                                int workerBufferRows = calibHeight / AstroPixelProcessor.threadCount + 1;
                                int bufferIndices[][] = new int[AstroPixelProcessor.threadCount][2];
                                for(int i=0; i < AstroPixelProcessor.threadCount; ++i){
                                    bufferIndices[i][0] = i * workerBufferRows;
                                    bufferIndices[i][1] = i * workerBufferRows + workerBufferRows;
                                    // keep a border of 2 pixels
                                    if(bufferIndices[i][0] < 2) bufferIndices[i][0] = 2;
                                    if(bufferIndices[i][1] > (calibHeight - 2)) bufferIndices[i][1] = calibHeight - 2;
                                }
                                // The cold column map is also applied with HotColumnApplyWorker,
                                // the same class as for hot columns in this path.
                                HotColumnApplyWorker[] corrWorkers = new HotColumnApplyWorker[AstroPixelProcessor.threadCount];
                                // start workers
                                for(int i=0; i < AstroPixelProcessor.threadCount; ++i){
                                    corrWorkers[i] = new HotColumnApplyWorker(this, bufferIndices[i][0], bufferIndices[i][1], heightUsed, tileWidthUsed, tileHeightUsed, subScaleUsed,
                                    tilesUsed, widthUsed, tileDimsLocScale);
                                    AstroPixelProcessor.executorB.submit(corrWorkers[i]);
                                }
                                // wait for all workers to finish
                                for(int i=0; i < AstroPixelProcessor.threadCount; ++i){
                                    while(!corrWorkers[i].isDone()){
                                        try{Thread.sleep(1);} catch (InterruptedException e){
                                            // if cancelled then cancel workers too
                                            if(corrWorkers != null){
                                                for(int k=0; k< AstroPixelProcessor.threadCount; ++k){
                                                    if(corrWorkers[k] != null){
                                                        if(corrWorkers[k].isDone() == false){
                                                            corrWorkers[k].cancel(true);
                                                        }
                                                        corrWorkers[k] = null;
                                                    }
                                                }
                                            }
                                            return null;
                                        }
                                    }
                                    try{
                                        corrWorkers[i].get();
                                        // clean-up
                                        corrWorkers[i] = null;
                                    } catch (InterruptedException e) {
                                        this.cancel(true);
                                    } catch (ExecutionException e) {
                                        this.cancel(true);
                                    } catch (CancellationException e){
                                        this.cancel(true);
                                    }
                                    if(isCancelled() == true){
                                        // if cancelled then cancel workers too
                                        if(corrWorkers != null){
                                            for(int k=0; k< AstroPixelProcessor.threadCount; ++k){
                                                if(corrWorkers[k] != null){
                                                    if(corrWorkers[k].isDone() == false){
                                                        corrWorkers[k].cancel(true);
                                                    }
                                                    corrWorkers[k] = null;
                                                }
                                            }
                                        }
                                        return null;
                                    }
                                }
                                // set the result
                                ((BufferedImage) this.imageData[1]).getRaster().setSamples(0, 0, lightWidth, lightHeight, band, channelBuffer);
                                channelBuffer = null;
                            }
                            // Leaves once every band has received this iteration's correction.
                            if(!more) break coldcol;
                        }
                    }else{
                        ConsolePanel.writeLine("2) CALIBRATE: Cosmetic Correction: no cold column correction...");
                    }
                    // cleanup
                    channelBuffer = null;
                    // The CFA path releases its own buffers, including monoSamples.
                    monoSamples = null;
                    samplesBuffer = null;
                }
            }
            // cleanup
            coldColumnSamples = null;
            // The final release covers every cosmetic buffer and the kernel, whichever path ran.
            hotColumnSamples = null;
            channelBuffer = null;
            samplesBuffer = null;
            monoSamples = null;
            kernel = null;

            // Logged even when the multi-band path skipped correction, since this line sits
            // outside that choice.
            ConsolePanel.writeLine("2) CALIBRATE: Cosmetic Correction: finished...");
        }

        // store the pedestal for later use
        this.imageData[48] = pedestalLevel * this.pedestalScale;
        // the pedestal level used during light frame calibration
        this.imageData[49] = pedestalLevel;

        // results went into the image object
        return null;
    }

    /**
     * Runs on the event dispatch thread after calibrate() returns. get() surfaces any exception
     * from calibrate() in an error dialog, while interruption and cancellation are silently
     * ignored.
     */
    @Override
    public void done(){
        try{
            this.get();
        } catch (InterruptedException e) {
        } catch (ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("LightFrameCalibration"));
        } catch (CancellationException e){
        }
        // cleanup
        imageData = null;
        // References are dropped after the run; imageData is cleared as well, so this worker no
        // longer gives access to the image.
        biasFile = null;
        biasName = null;
        darkFile = null;
        darkName = null;
        flatFile = null;
        flatName = null;
        badPixelFile = null;
        badPixelName = null;
        samplesBuffer = null;
        channelBuffer = null;
        kernel = null;
    }

    /** clamp the result to 0 and the limit, count the pixels clipped to 0 */
    final double clampAndCount(double result, double limit, boolean excludeAree, int p, int q){
        // Negative results become 0 and are counted only when excludeAree is true and (p, q) lies
        // strictly inside the calibration rectangle; results above limit become limit without
        // counting. Example: -0.01 at p 5 with borderLeft 10 returns 0 and is not counted.
        if(result < 0.0d){
            result = 0.0d;
            if(excludeAree == true){
                // only count inside the calibration rectangle
                if(p > this.borderLeft && p < this.borderRight){
                    if(q > this.borderTop && q < this.borderBottom){
                        ++this.clippedCount;
                    }
                }
            }
        } else if(result > limit) {
            // Values equal to limit pass through unchanged, as do all values from 0 up to limit.
            result = limit;
        }
        return result;
    }
    
    /** convolution kernel, a tent of half width sigma
     */
    private void buildKernel(double sigma) {
        // kernelScale 1000 samples the tent every 0.001 pixel; other code reads kernelScale to map
        // between the two domains.
        double filterWidth;
        kernelScale = 1000.0d;
        // With kernelCenter 12 the array has ceil(24001) = 24001 entries covering x from -12 to
        // 12.
        kernel = new double[(int) Math.ceil(kernelCenter * 2.0d * kernelScale + 1.0d)];
        for (int j = 0; j < kernel.length; ++j) {
            double x = -kernelCenter + j / kernelScale;
            filterWidth = Math.abs(x);
            // A tent with value sigma - |x| where |x| < sigma, and 0 elsewhere. Example: sigma 12
            // at x = -3, index 9000, gives 9; the peak of 12 sits at index 12000, and both ends
            // are 0.
            if (filterWidth < sigma) kernel[j] = sigma - filterWidth;
            else kernel[j] = 0.0d;
        }
    }

    /**
     * Synchronized on this instance, so concurrent callers each get a distinct value; since the
     * counter starts at -1, the first call returns 0.
     */
    final synchronized int nextHotPixelCount(){
        ++this.hotPixelCount;
        return this.hotPixelCount;
    }

    
    /**
     * SwingWorker entry point; the result is always null, and the work lands in the image object
     * and the static masters.
     */
    @Override
    protected Object doInBackground(){
        return calibrate();
    }
}
