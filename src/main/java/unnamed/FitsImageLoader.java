/*
 * Loads one frame from a FITS file on a background worker and fills the inherited imageData slot
 * array that later integration steps read. prepareResult parses every HDU with lenient nom.tam
 * reader settings and decides whether to read one image HDU or three matching 2-axis HDUs as RGB
 * planes. It copies every header card into slot 0 as text and takes Bayer, filter, session,
 * statistics and frame-count keys from the header of the last image HDU. The pixel data then
 * passes through executor-run workers in a fixed order: conversion, an optional bit-depth pass and
 * an optional 180-degree turn. Plain frames then get optional calibration and normalization or
 * background neutralization. CFA frames first get a three-band split, then the same calibration
 * and normalization steps, then hole fixing and CFA image creation. Each worker is polled with
 * one-millisecond sleeps while its progress is mapped onto its own part of 0 to 100, and each
 * cancel leads to a null return.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JTextArea;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;
import nom.tam.fits.FitsFactory;
import nom.tam.fits.Header;
import nom.tam.fits.ImageHDU;
import nom.tam.fits.PaddingException;
import nom.tam.image.compression.hdu.CompressedImageHDU;
import nom.tam.util.Cursor;

/**
 *
 * Worker Class to load an image from a FITS file and store into workstate-Object.
 *
 */
final class FitsImageLoader extends ImageLoaderTask {

    /**
     * Whether the frame is handled as colour-filter-array data. prepareResult seeds it from
     * forceCfa and sets it when the Bayer value from the metadata pass is "yes" or a known
     * pattern. It is cleared when a lone image HDU is not 2-axis, and for stacked or integrated
     * frames. Its final value chooses between the plain path and the CFA path near the end of
     * prepareResult.
     */
    private boolean cfaEnabled;
    /**
     * 2^8 - 1 = 255, the fixed slot-23 maximum stored after an 8-bit CFA frame is split into three
     * bands.
     */
    private final static short MAX_8BIT_VALUE = (short) (Math.pow(2d, 8d) - 1d);
    /**
     * 2^16 - 1 = 65535, the fixed slot-23 maximum for 16-bit CFA frames.
     */
    private final static int MAX_16BIT_VALUE = (int) (Math.pow(2d, 16d) - 1d);
    /**
     * 2^32 - 1 = 4294967295 fits a long but not an int; it becomes the slot-23 maximum for 32-bit
     * CFA frames, while the float depths measure their maximum from the pixels instead.
     */
    private final static long MAX_32BIT_VALUE = (long) (Math.pow(2d, 32d) - 1d);

    /**
     * Passes every setting to ImageLoaderTask unchanged and in the same order. The constructor
     * body stores nothing of its own, so prepareResult reads these values as inherited fields such
     * as frameFile, forceCfa, selectedBayerPattern, the calibration flags and the kappa values.
     */
    public FitsImageLoader(File frameFile, double redBalance, double greenBalance, double blueBalance,
            boolean cameraWhiteBalance, String demosaicAlgorithm, String selectedBayerPattern, boolean forceCfa,
            boolean expansion, boolean useDark, File darkFile, String darkName,
            boolean useBadPixelMap, File badPixelMapFile, String badPixelMapName, boolean useBias, File biasFile,
            String biasName, boolean useFlat, File flatFile, String flatName, boolean alignFrame, Object[][][] arrayObjectReference,
            int referenceFramesSize, Object[] initialReferenceFrameConfiguration, String normalizationMethod,
            String scaleEstimator, boolean neutralizeBackground, boolean drizzleIntegration, boolean bayerDrizzle,
            double integrationScale, double dropSize, String drizzleKernel,
            boolean binningReductionState, String flatBlurMethod, String compositionMode,
            String interpolationKernel, String projectionMethod, String compositionSource, boolean useMultiBandBlending,
            double multiBandBlendingPercent, String frameType, boolean darkScalingEnabled, double[] darkScaleFactors,
            boolean adaptivePedestal, double[][] projectionMatrix, double[][] inverseProjectionMatrix, boolean coldColumnEnabled, double coldColumnKappa,
            boolean hotColumnEnabled, double hotColumnKappa, boolean hotPixelEnabled,
            double hotPixelKappa) {

        super(frameFile, redBalance, greenBalance, blueBalance, cameraWhiteBalance, demosaicAlgorithm, selectedBayerPattern, forceCfa, expansion,
                useDark, darkFile, darkName, useBadPixelMap, badPixelMapFile, badPixelMapName, useBias,
                biasFile, biasName, useFlat, flatFile, flatName, alignFrame,
                arrayObjectReference, referenceFramesSize, initialReferenceFrameConfiguration,
                normalizationMethod, scaleEstimator, neutralizeBackground, drizzleIntegration, bayerDrizzle,
                integrationScale, dropSize, drizzleKernel, binningReductionState,
                flatBlurMethod, compositionMode, interpolationKernel, projectionMethod, compositionSource,
                useMultiBandBlending, multiBandBlendingPercent, frameType,
                darkScalingEnabled, darkScaleFactors, adaptivePedestal,
                projectionMatrix, inverseProjectionMatrix, coldColumnEnabled, coldColumnKappa, hotColumnEnabled,
                hotColumnKappa, hotPixelEnabled, hotPixelKappa);

    }

    /**
     *
     * Prepare the Result Worker-Object.
     *
     * @return workstate-Object containing the image data.
     */
    @Override
    public Object[] prepareResult() {
        // firstly firewall to bail out this worker.
        if (isCancelled()) {
            // A task cancelled before it starts opens no file and returns null instead of the slot
            // array.
            return null;
        }

        // Slot 2 is set to 1 before anything is read; this method writes slot 2 nowhere else.
        imageData[2] = 1;

        // cfaEnabled is reset from forceCfa on every run, so nothing from an earlier call carries
        // over. The header and layout checks below can then switch it on or off.
        cfaEnabled = forceCfa;
        BasicHDU[] basichdus = null;

        // firewall again.
        if (isCancelled()) {
            return null;
        }

        // tolerate damaged headers and trailing junk in the file.
        FitsFactory.setAllowHeaderRepairs(true);
        FitsFactory.setAllowTerminalJunk(true);
        // Parser warnings are switched off through a static setter on Header, so the repaired or
        // odd cards allowed by the two settings above raise no parser warnings while the file is
        // read.
        Header.setParserWarningsEnabled(false);

        Fits f = null;

        // First attempt: the whole file goes through a 1,048,576-byte (1024 × 1024) buffer, and
        // Fits.read returns all HDUs at once as an array.
        try {
            InputStream is;

            is = new BufferedInputStream(new FileInputStream(frameFile), 1048576);
            f = new Fits(is);
            basichdus = f.read();
            f.close();
            f = null;
            is.close();

        } catch (PaddingException pe) {
            // A PaddingException carries the HDU whose data stopped short of its padded block end.
            // That HDU is added to the same Fits object and read is called again, so a frame cut
            // short at the end of the file can still load. A further FITS error here shows a
            // dialog and cancels.
            try {
                f.addHDU(pe.getTruncatedHDU());
                basichdus = f.read();

            } catch (FitsException ex) {
                FitsErrorHandler.showFitsLoadError(ex, frameFile);
                cancel(true);
            }
        } catch (FitsException ex) {
            // Any other FITS error leads to a second attempt on a fresh stream that reads only the
            // first HDU with readHDU. A file whose later HDUs can't be parsed can still give its
            // primary image, and basichdus then has length 1.
            try {
                InputStream isFits = new BufferedInputStream(new FileInputStream(frameFile), 1048576);
                Fits fitsFits = new Fits(isFits);
                basichdus = new BasicHDU[1];
                basichdus[0] = fitsFits.readHDU();
                fitsFits.close();
                fitsFits = null;
                isFits.close();
                isFits = null;

            } catch (FitsException fe) {
                FitsErrorHandler.showFitsLoadError(fe, frameFile);
                cancel(true);
            } catch (IOException io) {
                IoErrorHandler.showIoLoadError(io, frameFile);
                cancel(true);
            }
        } catch (IOException io) {
            // I/O errors from the first attempt show a dialog naming the file and cancel the task.
            IoErrorHandler.showIoLoadError(io, frameFile);
            cancel(true);
        }

        f = null;

        // No go ahead
        if (isCancelled()) {
            // Each failed read above ends in cancel(true) after its dialog, so this check is the
            // one exit for files that couldn't be read.
            return null;
        }

        /*
         analyse hdu section.
         */
        // Count the compressed and uncompressed IMAGE extensions.
        boolean[] imgHDUCompress = new boolean[basichdus.length];
        // imgHDUExist marks HDUs whose data will be used as an image plane. imgHDUCompress marks
        // those among them stored as tile-compressed images. axes keeps each HDU's dimension
        // array; an HDU whose array is null is skipped by the scan.
        boolean[] imgHDUExist = new boolean[basichdus.length];
        int[][] axes = new int[basichdus.length][];

        // ihCount counts compressed image HDUs and iuCount uncompressed ones. They are kept apart
        // because the three-plane read later prefers compressed planes whenever any exist.
        int ihCount = 0, iuCount = 0;
        /*
         countBpList - number of image planes to combine:
         1 value, a single image HDU is read
         3 value, three image HDUs are read as RGB channels
         */
        int countBpList = -1;
        // animationState marks three image HDUs that may form RGB planes. hIHDU records that at
        // least one image HDU was found. singleImage forces a read of just the first image HDU.
        boolean animationState = false;
        boolean hIHDU = false;
        boolean singleImage = false;
        try {
            for (int hduCount = 0; hduCount < basichdus.length; hduCount++) {
                imgHDUCompress[hduCount] = false;
                // An HDU with no axes is passed over entirely and stays unmarked in both flag
                // arrays.
                axes[hduCount] = basichdus[hduCount].getAxes();
                if (axes[hduCount] != null) {

                    // compressed image data
                    if (basichdus[hduCount].getHeader().containsKey("ZIMAGE")) {
                        // The boolean value of ZIMAGE decides, not the card's presence alone. An
                        // HDU with ZIMAGE = F falls through to the uncompressed test below.
                        imgHDUCompress[hduCount] = basichdus[hduCount].getHeader().getBooleanValue("ZIMAGE");
                        if (imgHDUCompress[hduCount]) {
                            ihCount++;
                            imgHDUExist[hduCount] = true;
                            hIHDU = true;
                        }
                    }

                    if (!imgHDUCompress[hduCount]) {
                        // fits specific is that the primary HDU, which is the
                        // mandatory the first, not have to have content. But
                        // content is recognised by xtension tag in the header.
                        if (hduCount != 0) {
                            // An extension counts only when its XTENSION value contains IMAGE. A
                            // binary or ASCII table with axes, whose XTENSION is BINTABLE or
                            // TABLE, is therefore not taken as a plane unless ZIMAGE marked it as
                            // compressed.
                            if (basichdus[hduCount].getHeader().getStringValue("XTENSION").contains("IMAGE")) {
                                iuCount++;
                                imgHDUExist[hduCount] = true;
                                hIHDU = true;
                            }
                        } else {
                            // The primary HDU has no XTENSION card, so having axes is enough for
                            // it to count as an uncompressed image.
                            iuCount++;
                            imgHDUExist[hduCount] = true;
                            hIHDU = true;
                        }
                    } // else
                }  // if (axes...
            } // extracted array of hdus available

        } catch (FitsException fe) {
            // A header that can't be read stops the scan, shows the error and cancels. The counts
            // gathered so far stay as they are, and the cancel check after the warning below
            // returns null.
            FitsErrorHandler.showFitsLoadError(fe, frameFile);
            cancel(true);
        }

        // No image HDU at all: a warning dialog offers both suspected causes and the task cancels,
        // so the check that follows returns null.
        if (hIHDU == false) {
            JTextArea textArea = new JTextArea();
            textArea.append(System.lineSeparator() + "This Fits file doesn't seem to have an imageHDU"
                    + System.lineSeparator());
            textArea.append("or is locked by another process" + System.lineSeparator());
            // The warning text is built in a JTextArea and shown together with the file name
            // through WarningDialog.
            WarningDialog newDialog = new WarningDialog();
            newDialog.showFileWarning(textArea, frameFile);
            textArea = null;
            cancel(true);
        }

        if (isCancelled()) {
            return null;
        }

        // three 2-axis image HDUs are read as RGB channels,
        // every other layout uses a single image HDU.
        if ((ihCount == 3) | (iuCount == 3)) {
            // Every HDU that has axes must be 2-axis, not only the image ones. A single 3-axis HDU
            // next to two 2-axis planes therefore sends the file down the single-image path.
            boolean allTwoAxes = true;
            for (int i = 0; i < axes.length; i++) {
                if (axes[i] != null && axes[i].length != 2) {
                    allTwoAxes = false;
                }
            }
            if (allTwoAxes) {
                animationState = true;
            } else {
                animationState = false;
                singleImage = true;
            }
        } else if (((ihCount > 3) | (iuCount > 3))) {
            // With four or more, exactly one or exactly two image HDUs of either kind, only the
            // first image HDU in file order is read.
            singleImage = true;
        } else if ((ihCount == 1) | (iuCount == 1)) {
            singleImage = true;
        } else if ((ihCount == 2) | (iuCount == 2)) {
            singleImage = true;
        }

        // Compressed HDUs set the plane count whenever any exist. ihCount = 3 with iuCount = 1
        // gives 3, ihCount = 0 with iuCount = 3 gives 3, and a file with no image HDU leaves -1.
        if (ihCount > 0) {
            countBpList = ihCount;
        } else if (iuCount > 0) {
            countBpList = iuCount;
        }

        // Candidate planes are accepted only if each matches the first one's NAXIS1, NAXIS2 and
        // bit depth. Three 4096 × 2160 planes at BITPIX 16 pass, while one plane at -32 among them
        // forces the single-image path.
        if (animationState) {
            int lMonoWidth = 0, lMonoHigh = 0, bpSize = 0, imgCount = 0;
            for (int iCount = 0; iCount < basichdus.length; iCount++) {
                if (imgHDUExist[iCount]) {
                    if (imgCount == 0) {
                        lMonoWidth = basichdus[iCount].getHeader().getIntValue("NAXIS1");
                        lMonoHigh = basichdus[iCount].getHeader().getIntValue("NAXIS2");
                        // A compressed HDU states its pixel depth in ZBITPIX, because under the
                        // FITS tile-compression convention its own BITPIX describes the binary
                        // table that holds the tiles.
                        if (!imgHDUCompress[iCount]) {
                            bpSize = basichdus[iCount].getHeader().getIntValue("BITPIX", 0);
                        } else {
                            bpSize = basichdus[iCount].getHeader().getIntValue("ZBITPIX", 0);
                        }
                        imgCount++;
                    } else {
                        int lMonoWidth1 = basichdus[iCount].getHeader().getIntValue("NAXIS1");
                        int lMonoHigh1 = basichdus[iCount].getHeader().getIntValue("NAXIS2");
                        int bpSize1 = 0;
                        if (!imgHDUCompress[iCount]) {
                            bpSize1 = basichdus[iCount].getHeader().getIntValue("BITPIX", 0);
                        } else {
                            bpSize1 = basichdus[iCount].getHeader().getIntValue("ZBITPIX", 0);
                        }

                        // All three comparisons are made with the non-short-circuit &. Any
                        // mismatch sets singleImage, which later forces countBpList to 1.
                        if (!((lMonoWidth1 == lMonoWidth)
                                & (lMonoHigh1 == lMonoHigh)
                                & (bpSize1 == bpSize))) {
                            singleImage = true;
                        }
                    }
                }
            }
        }

        // singleImage overrides the count: three otherwise valid planes collapse to a single read
        // once any check above rejected them.
        if (singleImage) {
            countBpList = 1;
        }

        // imageData[0] collects the full header text, one card per line, prefixed with a 1-based
        // "HDUn - " tag.
        imageData[0] = "FITS HDUs: " + basichdus.length;
        // collect all header cards as text

        Cursor cursorHD = null;
        // For a two-HDU file the text starts with "FITS HDUs: 2". Each card of the first HDU
        // follows on its own line, prefixed "HDU1 - ", then the cards of the second with "HDU2 -
        // ".
        for (int hduCount = 0; hduCount < basichdus.length; hduCount++) {
            cursorHD = basichdus[hduCount].getHeader().iterator();
            int hduPos = hduCount + 1;
            String hduStr = "HDU" + hduPos + " - ";
            while (cursorHD.hasNext()) {
                // No go ahead
                if (isCancelled()) {
                    return null;
                }
                // Cancel is checked before each card is appended, so a cancel also stops the dump
                // of a long header.
                imageData[0] = imageData[0]
                        + System.getProperty("line.separator") + hduStr + cursorHD.next().toString();
            } // go through items in iterator over header entries.
        } // cycle over hdu
        cursorHD = null; // pass to garbage collector
        // end parsing hdu

        int[] bpHeaderList = new int[basichdus.length];
        int[] axisList = new int[basichdus.length];
        double[] multBzeroList = new double[basichdus.length];
        double[] addBzeroList = new double[basichdus.length];
        // Defaults for HDUs that aren't images: depth and axis count -1, BSCALE 1 and BZERO 0.
        // Where no header says otherwise, a value maps as raw × 1 + 0.
        for (int i = 0; i < basichdus.length; i++) {
            bpHeaderList[i] = -1;
            axisList[i] = -1;
            multBzeroList[i] = 1d;
            addBzeroList[i] = 0d;
        }

        /*
         check header for informations without user.
         */
        Header headerRead = null;
        // roundUpBit records that some image HDU declared a non-standard integer depth that was
        // widened below. It triggers the extra ImageDataConverter pass after conversion.
        boolean roundUpBit = false;

        // headerRead ends up as the header of the last image HDU in file order. Every metadata key
        // read further down, from AD-PED to FLIPSTAT, comes from that one header.
        for (int index = 0; index < basichdus.length; index++) {
            if (imgHDUExist[index]) {

                headerRead = basichdus[index].getHeader();

                if (!imgHDUCompress[index]) { // when no compression
                    // BITPIX Bits per pixel (0 = unknown, 8, 16, 32, 64, -32,
                    // or -64)
                    bpHeaderList[index] = headerRead.getIntValue("BITPIX", 0);
                    // NAXIS Number of axes in the data array (0 = no data) or
                    // could give dimensions as NAXIS1, NAXIS2, etc
                    axisList[index] = headerRead.getIntValue("NAXIS", 0);
                    // BSCALE, true = factor(like 0.1 or even negative) * BSCALE +
                    // BZERO
                    multBzeroList[index] = headerRead.getDoubleValue("BSCALE", 1d);
                    // BZERO, true = BSCALE + BZERO (example 32768 on 16-bit
                    // integer)
                    addBzeroList[index] = headerRead.getDoubleValue("BZERO", 0d);
                } else {
                    // use Z-values, the BITPIX and NAXIS entries
                    bpHeaderList[index] = headerRead.getIntValue("ZBITPIX", 0);
                    // Compressed images take their depth and axis count from ZBITPIX and ZNAXIS.
                    // BSCALE and BZERO are read under the same names in both branches.
                    axisList[index] = headerRead.getIntValue("ZNAXIS", 0);
                    // BSCALE, true = factor(like 0.1 or even negative) * BSCALE +
                    // BZERO
                    multBzeroList[index] = headerRead.getDoubleValue("BSCALE", 1d);
                    // BZERO, true = BSCALE + BZERO (example 32768 on 16-bit
                    // integer)
                    addBzeroList[index] = headerRead.getDoubleValue("BZERO", 0d);
                }
                // Depths between the standard sizes are widened to the next one: BITPIX 12 becomes
                // 16, 24 becomes 32 and 48 becomes 64. The standard values and the negative float
                // depths pass unchanged.
                if (bpHeaderList[index] > 8 & bpHeaderList[index] < 16) {
                    bpHeaderList[index] = 16;
                    roundUpBit = true;
                } else if (bpHeaderList[index] > 16 & bpHeaderList[index] < 32) {
                    bpHeaderList[index] = 32;
                    roundUpBit = true;
                } else if (bpHeaderList[index] > 32 & bpHeaderList[index] < 64) {
                    bpHeaderList[index] = 64;
                    roundUpBit = true;
                }

            }  // if img exist
        }

        // This metadata pass fills imageData slots 17-22 and 45. Slot 22 must hold a String,
        // because it is read back as the Bayer pattern below.
        ImageLoader biL = new ImageLoader();
        // ImageLoader opens the same file a second time for general metadata. The width and height
        // it puts in slots 17 and 18 are later cast to Double for calibration, so they have to be
        // boxed Doubles.
        biL.loadImage(frameFile, "FITS image");
        imageData[17] = biL.getWidth();
        imageData[18] = biL.getHeight();
        imageData[19] = biL.getSourceName();
        imageData[20] = biL.getCameraModel();
        imageData[21] = biL.getDimensions();
        imageData[22] = biL.getLensInfo();
        imageData[45] = biL.getColorMode();

        // clearData is called and the reference dropped; only the values copied into the slots
        // above are kept.
        biL.clearData();
        biL = null;

        // Progress 19 marks the end of header parsing; conversion reports from 25 upward.
        setProgress(19);
        // No go ahead
        if (isCancelled()) {
            return null;
        }

        // RGGB is the fallback pattern when the data is CFA but neither slot 22 nor the user's
        // choice names a known pattern, as happens when forceCfa turns slot 22 into "yes".
        String bayerSet = "RGGB";

        String fitsBayer;
        // Forcing CFA overwrites slot 22 with "yes", which drops any pattern the metadata pass
        // found. The pattern then comes only from selectedBayerPattern or the RGGB fallback.
        if (cfaEnabled) {
            imageData[22] = "yes";
        }
        fitsBayer = (String) imageData[22];

        // Seven patterns are known: four 2 × 2 strings and three 16-character strings. A match
        // switches CFA on and sets bayerSet; any other string leaves both unchanged, so without
        // forceCfa such a frame stays non-CFA.
        if (fitsBayer.equals("yes")) {
            cfaEnabled = true;
        } else {
            if (fitsBayer.equals("RGGB")) {
                cfaEnabled = true;
                bayerSet = "RGGB";
            } else if (fitsBayer.equals("GBRG")) {
                cfaEnabled = true;
                bayerSet = "GBRG";
            } else if (fitsBayer.equals("BGGR")) {
                cfaEnabled = true;
                bayerSet = "BGGR";
            } else if (fitsBayer.equals("GRBG")) {
                cfaEnabled = true;
                bayerSet = "GRBG";
            } else if (fitsBayer.equals("RBGGGGBRGGGGRBGG")) {
                cfaEnabled = true;
                bayerSet = "RBGGGGBRGGGGRBGG";
            } else if (fitsBayer.equals("GBRGGBGRBGGRGBRG")) {
                cfaEnabled = true;
                bayerSet = "GBRGGBGRBGGRGBRG";

            } else if (fitsBayer.equals("GGGGBRGGGGRBGGGG")) {
                cfaEnabled = true;
                bayerSet = "GGGGBRGGGGRBGGGG";
            }
        }
        fitsBayer = null;

        setProgress(22);

        // No go ahead
        if (isCancelled()) {
            return null;
        }

        // The user's selection replaces the pattern whenever it is one of the same seven strings.
        // Header GBRG with selection BGGR gives BGGR, while a selection outside the list keeps
        // GBRG. This step never turns CFA on or off.
        if (selectedBayerPattern.equals("RGGB")) {
            bayerSet = "RGGB";
        } else if (selectedBayerPattern.equals("GBRG")) {
            bayerSet = "GBRG";
        } else if (selectedBayerPattern.equals("BGGR")) {
            bayerSet = "BGGR";
        } else if (selectedBayerPattern.equals("GRBG")) {
            bayerSet = "GRBG";
        } else if (selectedBayerPattern.equals("RBGGGGBRGGGGRBGG")) {
            bayerSet = "RBGGGGBRGGGGRBGG";
        } else if (selectedBayerPattern.equals("GBRGGBGRBGGRGBRG")) {
            bayerSet = "GBRGGBGRBGGRGBRG";
        } else if (selectedBayerPattern.equals("GGGGBRGGGGRBGGGG")) {
            bayerSet = "GGGGBRGGGGRBGGGG";
        }

        // When exactly one image HDU of either kind exists, any HDU with other than two axes turns
        // CFA off. A 3-axis colour cube is then never treated as a mosaic, even under forceCfa,
        // because this runs after the forced setting.
        if ((ihCount == 1) | (iuCount == 1)) {
            for (int i = 0; i < axes.length; i++) {
                if (axes[i] != null && axes[i].length != 2) {
                    cfaEnabled = false;
                }
            }
        }

        // Slots 48 and 49 start at 0 for every frame; of the two, only slot 48 is filled below,
        // from AD-PED.
        imageData[48] = 0d;
        imageData[49] = 0d;

        // pedestal offset.
        if (headerRead.getDoubleValue("AD-PED") != 0d) {
            // AD-PED = 0 is handled the same as a missing card, leaving the 0 set above.
            imageData[48] = headerRead.getDoubleValue("AD-PED");
        }

        // A nonzero FILTNUM announces a list of filter names. Slot 43 is written only in that
        // case; otherwise it keeps whatever it held before.
        if (headerRead.getIntValue("FILTNUM") != 0) {
            // FitsImage filtnum and filt are given in extension of FITS header
            int filtnum = boundedCount(headerRead.getIntValue("FILTNUM"), headerRead);
            // The bounded count sizes the array: FILTNUM 3 gives three entries for FILT-1 to
            // FILT-3, and a negative FILTNUM gives an empty array.
            String[] filtName = new String[filtnum];

            boolean filtShortFound = false;
            for (int fcount = 0; fcount < filtnum; fcount++) {
                if (headerRead.getStringValue("FILT-" + (fcount + 1)) != null) {
                    filtName[fcount] = headerRead.getStringValue("FILT-" + (fcount + 1));
                    filtShortFound = true;
                }
            }
            // The long FILTER-1 to FILTER-9 keys are read only when no FILT-n card exists at all.
            // The loop stops at nine or at the array length, whichever is smaller, and an index
            // with no card stays null.
            if (!filtShortFound) {
                for (int fcount = 0; fcount < 9 && fcount < filtName.length; fcount++) {
                    if (headerRead.getStringValue("FILTER-" + (fcount + 1)) != null) {
                        filtName[fcount] = headerRead.getStringValue("FILTER-" + (fcount + 1));
                    }
                }
            }

            imageData[43] = filtName;
            filtName = null;
        }

        // Session names follow the filter scheme: SESSNUM bounds the array, SESS-n keys are tried
        // first, SESSIO-1 to SESSIO-9 are the fallback, and the array goes to slot 44.
        if (headerRead.getIntValue("SESSNUM") != 0) {
            // FitsImage sessnum and session are given in extension of FITS header
            int sessnum = boundedCount(headerRead.getIntValue("SESSNUM"), headerRead);
            // The size comes from the SESSNUM value clamped to the card count, so SESSNUM 2 yields
            // a two-entry array for SESS-1 and SESS-2.
            String[] sessName = new String[sessnum];
            boolean sessShortFound = false;
            for (int scount = 0; scount < sessnum; scount++) {
                if (headerRead.getStringValue("SESS-" + (scount + 1)) != null) {
                    sessName[scount] = headerRead.getStringValue("SESS-" + (scount + 1));
                    sessShortFound = true;
                }
            }
            // As with filters, one SESS-n card is enough to skip the long keys entirely, even if
            // the other entries stay null.
            if (!sessShortFound) {
                for (int fcount = 0; fcount < 9 && fcount < sessName.length; fcount++) {
                    if (headerRead.getStringValue("SESSIO-" + (fcount + 1)) != null) {
                        sessName[fcount] = headerRead.getStringValue("SESSIO-" + (fcount + 1));
                    }
                }
            }

            imageData[44] = sessName;
            sessName = null;
        }

        // CALIB fills slot 5 with one factor. CALIB-1, checked after it, replaces that with three
        // factors from CALIB-1 to CALIB-3, so a header holding both ends with the three-value
        // array.
        if (headerRead.getDoubleValue("CALIB") != 0d) {

            double[] cByteFactor = new double[1];
            cByteFactor[0] = headerRead.getDoubleValue("CALIB");

            imageData[5] = cByteFactor;
            cByteFactor = null;

        }

        // Only CALIB-1 gates the three-value form. A missing CALIB-2 or CALIB-3 reads as 0 through
        // getDoubleValue.
        if (headerRead.getDoubleValue("CALIB-1") != 0d) {
            double[] cByteFactor = new double[3];

            cByteFactor[0] = headerRead.getDoubleValue("CALIB-1");
            cByteFactor[1] = headerRead.getDoubleValue("CALIB-2");
            cByteFactor[2] = headerRead.getDoubleValue("CALIB-3");

            imageData[5] = cByteFactor;
            cByteFactor = null;

        }

        // MEAN, MED, SIGMA and NOISE share one rule. A single key gives a one-entry array, a -G
        // key gives R, G, B, and a -G1 key gives R, G1, G2, B. Each later check overwrites the
        // slot, so four channels win over three and three over one.
        if (headerRead.getDoubleValue("MEAN") != 0d) {

            double[] cByteGfactor = new double[1];
            cByteGfactor[0] = headerRead.getDoubleValue("MEAN");

            imageData[38] = cByteGfactor;
            cByteGfactor = null;
        }

        // The three-channel form is keyed on MEAN-G alone; MEAN-R and MEAN-B are read next to it
        // and give 0 when missing.
        if (headerRead.getDoubleValue("MEAN-G") != 0) {
            double[] cByteGfactor = new double[3];
            cByteGfactor[0] = headerRead.getDoubleValue("MEAN-R");
            cByteGfactor[1] = headerRead.getDoubleValue("MEAN-G");
            cByteGfactor[2] = headerRead.getDoubleValue("MEAN-B");

            imageData[38] = cByteGfactor;
            cByteGfactor = null;
        }

        // A header with MEAN-G = 1200 and MEAN-G1 = 1180 ends with the four-entry array, because
        // this test runs last among the numeric ones.
        if (headerRead.getDoubleValue("MEAN-G1") != 0) {
            double[] cByteGfactor = new double[4];
            cByteGfactor[0] = headerRead.getDoubleValue("MEAN-R");
            cByteGfactor[1] = headerRead.getDoubleValue("MEAN-G1");
            cByteGfactor[2] = headerRead.getDoubleValue("MEAN-G2");
            cByteGfactor[3] = headerRead.getDoubleValue("MEAN-B");

            imageData[38] = cByteGfactor;
            cByteGfactor = null;
        }
        // convert typical String values in mean, when original data is String from fits
        if (headerRead.getStringValue("MEAN") != null) {

            // Text values are parsed after a comma-to-dot swap, so "1234,5" becomes 1234.5. These
            // string checks run after the numeric ones and replace their result whenever a string
            // is returned for the key.
            double[] cByteGfactor = new double[1];
            try {
                cByteGfactor[0] = Double.valueOf(headerRead.getStringValue("MEAN").replaceAll(",", "."));

                // Slot 38 is set only after the parse succeeds, which lets the empty catch keep
                // the value stored earlier.
                imageData[38] = cByteGfactor;
            } catch (NumberFormatException nfe) {
                // Non-numeric text keeps the value read above.
            }
            cByteGfactor = null;
        }

        // Three-channel text values are each read and converted separately, with the same comma
        // handling as the single value.
        if (headerRead.getStringValue("MEAN-G") != null) {
            double[] cByteGfactor = new double[3];
            cByteGfactor[0] = Double.valueOf(headerRead.getStringValue("MEAN-R").replaceAll(",", "."));
            cByteGfactor[1] = Double.valueOf(headerRead.getStringValue("MEAN-G").replaceAll(",", "."));
            cByteGfactor[2] = Double.valueOf(headerRead.getStringValue("MEAN-B").replaceAll(",", "."));

            imageData[38] = cByteGfactor;
            cByteGfactor = null;
        }

        // Four-channel text values come last of all MEAN checks, so when present they decide what
        // slot 38 finally holds.
        if (headerRead.getStringValue("MEAN-G1") != null) {
            double[] cByteGfactor = new double[4];
            cByteGfactor[0] = Double.valueOf(headerRead.getStringValue("MEAN-R").replaceAll(",", "."));
            cByteGfactor[1] = Double.valueOf(headerRead.getStringValue("MEAN-G1").replaceAll(",", "."));
            cByteGfactor[2] = Double.valueOf(headerRead.getStringValue("MEAN-G2").replaceAll(",", "."));
            cByteGfactor[3] = Double.valueOf(headerRead.getStringValue("MEAN-B").replaceAll(",", "."));

            imageData[38] = cByteGfactor;
            cByteGfactor = null;
        }

        // Median values go to slot 39 with the same one-, three- and four-channel order as MEAN.
        if (headerRead.getDoubleValue("MED") != 0d) {

            double[] cByteGfactor = new double[1];
            cByteGfactor[0] = headerRead.getDoubleValue("MED");

            imageData[39] = cByteGfactor;
            cByteGfactor = null;
        }

        // MED-G opens the three-channel median form, with MED-R and MED-B beside it.
        if (headerRead.getDoubleValue("MED-G") != 0) {
            double[] cByteGfactor = new double[3];
            cByteGfactor[0] = headerRead.getDoubleValue("MED-R");
            cByteGfactor[1] = headerRead.getDoubleValue("MED-G");
            cByteGfactor[2] = headerRead.getDoubleValue("MED-B");

            imageData[39] = cByteGfactor;
            cByteGfactor = null;
        }

        if (headerRead.getDoubleValue("MED-G1") != 0) {
            double[] cByteGfactor = new double[4];
            cByteGfactor[0] = headerRead.getDoubleValue("MED-R");
            cByteGfactor[1] = headerRead.getDoubleValue("MED-G1");
            cByteGfactor[2] = headerRead.getDoubleValue("MED-G2");
            cByteGfactor[3] = headerRead.getDoubleValue("MED-B");

            imageData[39] = cByteGfactor;
            cByteGfactor = null;
        }
        // convert typical String values in median, when original data is String from fits
        if (headerRead.getStringValue("MED") != null) {

            // The text form of MED is parsed like MEAN's, with a comma as decimal point: "987,25"
            // becomes 987.25.
            double[] cByteGfactor = new double[1];
            cByteGfactor[0] = Double.valueOf(headerRead.getStringValue("MED").replaceAll(",", "."));

            imageData[39] = cByteGfactor;
            cByteGfactor = null;
        }

        // Three-channel median text replaces any numeric median array stored above.
        if (headerRead.getStringValue("MED-G") != null) {
            double[] cByteGfactor = new double[3];
            cByteGfactor[0] = Double.valueOf(headerRead.getStringValue("MED-R").replaceAll(",", "."));
            cByteGfactor[1] = Double.valueOf(headerRead.getStringValue("MED-G").replaceAll(",", "."));
            cByteGfactor[2] = Double.valueOf(headerRead.getStringValue("MED-B").replaceAll(",", "."));

            imageData[39] = cByteGfactor;
            cByteGfactor = null;
        }

        if (headerRead.getStringValue("MED-G1") != null) {
            double[] cByteGfactor = new double[4];
            cByteGfactor[0] = Double.valueOf(headerRead.getStringValue("MED-R").replaceAll(",", "."));
            cByteGfactor[1] = Double.valueOf(headerRead.getStringValue("MED-G1").replaceAll(",", "."));
            cByteGfactor[2] = Double.valueOf(headerRead.getStringValue("MED-G2").replaceAll(",", "."));
            cByteGfactor[3] = Double.valueOf(headerRead.getStringValue("MED-B").replaceAll(",", "."));

            imageData[39] = cByteGfactor;
            cByteGfactor = null;
        }

        // SIGMA values fill slot 40, again numeric forms first and text forms last.
        if (headerRead.getDoubleValue("SIGMA") != 0d) {

            double[] cByteGfactor = new double[1];
            cByteGfactor[0] = headerRead.getDoubleValue("SIGMA");

            imageData[40] = cByteGfactor;
            cByteGfactor = null;
        }

        // The three- and four-channel SIGMA forms follow the same key scheme: -G gates R, G, B and
        // -G1 gates R, G1, G2, B.
        if (headerRead.getDoubleValue("SIGMA-G") != 0) {
            double[] cByteGfactor = new double[3];
            cByteGfactor[0] = headerRead.getDoubleValue("SIGMA-R");
            cByteGfactor[1] = headerRead.getDoubleValue("SIGMA-G");
            cByteGfactor[2] = headerRead.getDoubleValue("SIGMA-B");

            imageData[40] = cByteGfactor;
            cByteGfactor = null;
        }

        if (headerRead.getDoubleValue("SIGMA-G1") != 0) {
            double[] cByteGfactor = new double[4];
            cByteGfactor[0] = headerRead.getDoubleValue("SIGMA-R");
            cByteGfactor[1] = headerRead.getDoubleValue("SIGMA-G1");
            cByteGfactor[2] = headerRead.getDoubleValue("SIGMA-G2");
            cByteGfactor[3] = headerRead.getDoubleValue("SIGMA-B");

            imageData[40] = cByteGfactor;
            cByteGfactor = null;
        }
        // convert typical String values in sigma, when original data is String from fits
        if (headerRead.getStringValue("SIGMA") != null) {

            // SIGMA text is turned into a one-entry array the same way as MEAN text.
            double[] cByteGfactor = new double[1];
            cByteGfactor[0] = Double.valueOf(headerRead.getStringValue("SIGMA").replaceAll(",", "."));

            imageData[40] = cByteGfactor;
            cByteGfactor = null;
        }

        if (headerRead.getStringValue("SIGMA-G") != null) {
            double[] cByteGfactor = new double[3];
            cByteGfactor[0] = Double.valueOf(headerRead.getStringValue("SIGMA-R").replaceAll(",", "."));
            cByteGfactor[1] = Double.valueOf(headerRead.getStringValue("SIGMA-G").replaceAll(",", "."));
            cByteGfactor[2] = Double.valueOf(headerRead.getStringValue("SIGMA-B").replaceAll(",", "."));

            imageData[40] = cByteGfactor;
            cByteGfactor = null;
        }

        if (headerRead.getStringValue("SIGMA-G1") != null) {
            double[] cByteGfactor = new double[4];
            cByteGfactor[0] = Double.valueOf(headerRead.getStringValue("SIGMA-R").replaceAll(",", "."));
            cByteGfactor[1] = Double.valueOf(headerRead.getStringValue("SIGMA-G1").replaceAll(",", "."));
            cByteGfactor[2] = Double.valueOf(headerRead.getStringValue("SIGMA-G2").replaceAll(",", "."));
            cByteGfactor[3] = Double.valueOf(headerRead.getStringValue("SIGMA-B").replaceAll(",", "."));

            imageData[40] = cByteGfactor;
            cByteGfactor = null;
        }

        // NOISE values fill slot 41 in the same order. When the keys exist, slots 38 to 41 each
        // end up holding one array of length 1, 3 or 4.
        if (headerRead.getDoubleValue("NOISE") != 0d) {

            double[] cByteGfactor = new double[1];
            cByteGfactor[0] = headerRead.getDoubleValue("NOISE");

            imageData[41] = cByteGfactor;
            cByteGfactor = null;
        }

        // NOISE-G gates the three-channel array; NOISE-R and NOISE-B give 0 when missing.
        if (headerRead.getDoubleValue("NOISE-G") != 0) {
            double[] cByteGfactor = new double[3];
            cByteGfactor[0] = headerRead.getDoubleValue("NOISE-R");
            cByteGfactor[1] = headerRead.getDoubleValue("NOISE-G");
            cByteGfactor[2] = headerRead.getDoubleValue("NOISE-B");

            imageData[41] = cByteGfactor;
            cByteGfactor = null;
        }

        if (headerRead.getDoubleValue("NOISE-G1") != 0) {
            double[] cByteGfactor = new double[4];
            cByteGfactor[0] = headerRead.getDoubleValue("NOISE-R");
            cByteGfactor[1] = headerRead.getDoubleValue("NOISE-G1");
            cByteGfactor[2] = headerRead.getDoubleValue("NOISE-G2");
            cByteGfactor[3] = headerRead.getDoubleValue("NOISE-B");

            imageData[41] = cByteGfactor;
            cByteGfactor = null;
        }
        // convert typical String values in noise, when original data is String from fits
        if (headerRead.getStringValue("NOISE") != null) {

            double[] cByteGfactor = new double[1];
            cByteGfactor[0] = Double.valueOf(headerRead.getStringValue("NOISE").replaceAll(",", "."));

            imageData[41] = cByteGfactor;
            cByteGfactor = null;
        }

        if (headerRead.getStringValue("NOISE-G") != null) {
            double[] cByteGfactor = new double[3];
            cByteGfactor[0] = Double.valueOf(headerRead.getStringValue("NOISE-R").replaceAll(",", "."));
            cByteGfactor[1] = Double.valueOf(headerRead.getStringValue("NOISE-G").replaceAll(",", "."));
            cByteGfactor[2] = Double.valueOf(headerRead.getStringValue("NOISE-B").replaceAll(",", "."));

            imageData[41] = cByteGfactor;
            cByteGfactor = null;
        }

        if (headerRead.getStringValue("NOISE-G1") != null) {
            double[] cByteGfactor = new double[4];
            cByteGfactor[0] = Double.valueOf(headerRead.getStringValue("NOISE-R").replaceAll(",", "."));
            cByteGfactor[1] = Double.valueOf(headerRead.getStringValue("NOISE-G1").replaceAll(",", "."));
            cByteGfactor[2] = Double.valueOf(headerRead.getStringValue("NOISE-G2").replaceAll(",", "."));
            cByteGfactor[3] = Double.valueOf(headerRead.getStringValue("NOISE-B").replaceAll(",", "."));

            imageData[41] = cByteGfactor;
            cByteGfactor = null;
        }
        // isStacked is set when CALFRAME equals frameTypes[6]; it is used below to clear CFA mode.
        boolean isStacked = false;
        if (headerRead.getStringValue("CALFRAME") != null) {
            if (headerRead.getStringValue("CALFRAME").equals(AstroPixelProcessor.frameTypes[6])) {
                isStacked = true;
            }
        }
        // NUMFRAME is stored only together with a CALFRAME value, and the type picks the slot.
        // frameTypes[9] goes to slot 31, [8] or [12] to slot 32, [7] to slot 33, and any other
        // type stores nothing.
        if (headerRead.getIntValue("NUMFRAME") != 0 && headerRead.getStringValue("CALFRAME") != null) {
            if (headerRead.getStringValue("CALFRAME").equals(AstroPixelProcessor.frameTypes[9])) {
                imageData[31] = headerRead.getIntValue("NUMFRAME");
            } else if (headerRead.getStringValue("CALFRAME").equals(AstroPixelProcessor.frameTypes[8])
                    | headerRead.getStringValue("CALFRAME").equals(AstroPixelProcessor.frameTypes[12])) {
                imageData[32] = headerRead.getIntValue("NUMFRAME");
            } else if (headerRead.getStringValue("CALFRAME").equals(AstroPixelProcessor.frameTypes[7])) {
                imageData[33] = headerRead.getIntValue("NUMFRAME");
            }
        }

        boolean isMirrored = false;

        // Only the text flip/mirror, in any letter case, marks the frame as mirrored. Slot 46 gets
        // a Boolean on each of the three paths here.
        if (headerRead.getStringValue("FLIPSTAT") != null) {
            if (headerRead.getStringValue("FLIPSTAT").toLowerCase().equals("flip/mirror")) {
                isMirrored = true;
                imageData[46] = true;
            } else {
                imageData[46] = false;
            }
        } else {
            imageData[46] = false;
        }

        // No go ahead
        if (isCancelled()) {
            return null;
        }

        // Progress 25 opens the conversion range, which runs to 65.
        setProgress(25);
        // stacked or integrated frames are no longer treated as CFA data.
        if ((cfaEnabled)) {

            // A STACK or INTEGRAT value equal to frameTypes[10], or the stacked CALFRAME found
            // above, is enough on its own to clear CFA mode. These tests run after forceCfa was
            // applied, so forcing doesn't override them.
            if (headerRead.getStringValue("STACK") != null) {
                if (headerRead.getStringValue("STACK").equals(AstroPixelProcessor.frameTypes[10])) {
                    cfaEnabled = false;
                }
            }

            // INTEGRAT is compared with the same frameTypes[10] value as STACK.
            if (headerRead.getStringValue("INTEGRAT") != null) {
                if (headerRead.getStringValue("INTEGRAT").equals(AstroPixelProcessor.frameTypes[10])) {
                    cfaEnabled = false;
                }
            }

            // The CALFRAME result from above counts here too.
            if (isStacked) {
                cfaEnabled = false;
            }

        }

        // No go ahead
        if (isCancelled()) {
            return null;
        }

        // bit depth of the last read image plane
        int bitPixValue = -1;
        // go through axis-layers
        if (countBpList == 1) {
            // Only the first image HDU in file order is converted, and the break after it skips
            // the rest.
            for (int countImg = 0; countImg < basichdus.length; countImg++) {
                if (imgHDUExist[countImg]) {
                    // read Kernel and convert it to a BufferedImage with its maximal value.
                    Object lmonoMatrice;
                    // A compressed HDU is first decompressed into an ImageHDU. If that fails, the
                    // task cancels and the check below returns before the null HDU is used.
                    if (imgHDUCompress[countImg]) {
                        // compressed
                        CompressedImageHDU uncompressImage = ((CompressedImageHDU) basichdus[countImg]);
                        ImageHDU uncompressImageHDU = null;
                        try {
                            // asImageHDU produces the uncompressed HDU whose kernel holds the
                            // pixel array.
                            uncompressImageHDU = uncompressImage.asImageHDU();
                        } catch (FitsException ex) {
                            FitsErrorHandler.showFitsLoadError(ex, frameFile);
                            cancel(true);
                        }
                        // No go ahead
                        if (isCancelled()) {
                            return null;
                        }
                        uncompressImage = null;
                        lmonoMatrice = uncompressImageHDU.getKernel();
                        uncompressImageHDU = null;
                    } else {
                        lmonoMatrice = basichdus[countImg].getKernel();
                    }
                    bitPixValue = bpHeaderList[countImg];
                    // The converter gets the raw kernel with this HDU's BZERO, BSCALE, axis count
                    // and depth. The last argument is true in each call in this class.
                    FitsConverterWorker primConvert
                            = new FitsConverterWorker(lmonoMatrice, addBzeroList[countImg],
                                    multBzeroList[countImg], axisList[countImg], bpHeaderList[countImg], true);
                    // The converter runs on a shared executor while this thread polls every
                    // millisecond. Progress 25 + 0.4 × p maps the converter's 0 to 100 onto 25 to
                    // 65, so p = 50 gives 45.
                    IntegrationController.converterExecutor.submit(primConvert);
                    while (!primConvert.isDone()) {
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException interruptedException) {
                            // An interrupt during the wait cancels the converter and returns null
                            // at once, without cancelling this task.
                            primConvert.cancel(true);
                            return null;
                        }
                        // Generate progress share to
                        setProgress(25 + (int) (0.4 * primConvert.getProgress()));
                    }
                    try {
                        // parser of the returning arrayObject of worker.
                        Object[] imageLoaderObject = (Object[]) primConvert.get();
                        // The converter returns the image in slot 0 and its maximum value as a
                        // Double in slot 1. The maximum goes to imageData[23].
                        imageData[1] = (BufferedImage) imageLoaderObject[0];
                        imageData[23] = ((Double) imageLoaderObject[1]).doubleValue();
                    } catch (InterruptedException iex) {
                        // Interrupt, worker exception and worker cancellation all cancel this
                        // task; only the exception case shows a dialog naming the converter.
                        cancel(true);

                    } catch (ExecutionException eex) {
                        WorkerErrorDialog.showWorkerError(eex, new String("FitsConverter"));
                        cancel(true);
                    } catch (CancellationException cex) {
                        cancel(true);
                    }
                    // The check after this reference is cleared returns null if any of the three
                    // cases above cancelled.
                    primConvert = null;

                    // No go ahead
                    if (isCancelled()) {
                        return null;
                    }
                    // gray = 2-axis RGB = 3-axis
                    if (axisList[countImg] == 2) {
                        // Axis counts other than 2 or 3 leave slot 3 unset on this path.
                        imageData[3] = "GRAY";
                    } else if (axisList[countImg] == 3) {
                        imageData[3] = "RGB";
                    }
                    lmonoMatrice = null;
                    // Breaking here means later image HDUs are ignored even when they exist.
                    break;
                }
            }
        } else if (countBpList == 3) {
            // countBpList 3 means exactly three image HDUs of the preferred kind are read, so
            // channelCount never exceeds 2 as an index.
            Object[] lineElement = new Object[3];
            // channelCount fills lineElement in file order: the first chosen HDU becomes plane 0,
            // the second plane 1 and the third plane 2.
            int channelCount = 0;
            // Offset and scale end up as those of the last plane chosen and are applied to all
            // three, as is bitPixValue.
            double addOff = 0d, multOff = 1d;
            for (int countImg = 0; countImg < basichdus.length; countImg++) {
                // When any compressed image HDU exists, only compressed ones are taken; otherwise
                // uncompressed ones are. With ihCount = 3 and a primary image as well, the primary
                // is skipped.
                if (imgHDUExist[countImg] && (ihCount == 0 || imgHDUCompress[countImg])) {
                    // store the values from rgb channels in kernel. after that convert to BufferedImage
                    addOff = addBzeroList[countImg];
                    multOff = multBzeroList[countImg];
                    bitPixValue = bpHeaderList[countImg];

                    // Decompression works as in the single-image path, with the same cancel check
                    // before the kernel is taken.
                    if (imgHDUCompress[countImg]) {
                        // compressed content
                        CompressedImageHDU uncompressImage = ((CompressedImageHDU) basichdus[countImg]);
                        ImageHDU uncompressImageHDU = null;
                        try {
                            uncompressImageHDU = uncompressImage.asImageHDU();
                        } catch (FitsException ex) {
                            FitsErrorHandler.showFitsLoadError(ex, frameFile);
                            cancel(true);
                        }
                        // No go ahead
                        if (isCancelled()) {
                            return null;
                        }
                        uncompressImage = null;

                        // Each plane is held as its raw kernel until all three are collected.
                        lineElement[channelCount] = uncompressImageHDU.getKernel();
                        uncompressImageHDU = null;
                        channelCount++;
                    } else {
                        lineElement[channelCount] = basichdus[countImg].getKernel();
                        channelCount++;
                    }

                }
            }

            // combine the channel planes
            Object fillColorPlanes = PlaneArrayFactory.createPlanes(bitPixValue, lineElement);
            // The per-plane list is dropped once PlaneArrayFactory has built the combined array
            // from it.
            lineElement = null;

            // Axis count 3 is passed so the converter treats the combined planes as a colour cube,
            // with the last plane's offset, scale and depth applied to all three.
            FitsConverterWorker primConvert
                    = new FitsConverterWorker(fillColorPlanes, addOff, multOff, 3, bitPixValue, true);
            IntegrationController.converterExecutor.submit(primConvert);

            // The polling and the 25-to-65 progress range match the single-image path; p = 25
            // reports 35.
            while (!primConvert.isDone()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException interruptedException) {
                    primConvert.cancel(true);
                    return null;
                }
                setProgress(25 + (int) (0.4 * primConvert.getProgress()));
            }
            try {
                // parser of the returning arrayObject of worker.
                Object[] imageLoaderObject = (Object[]) primConvert.get();
                imageData[1] = (BufferedImage) imageLoaderObject[0];
                imageData[23] = ((Double) imageLoaderObject[1]).doubleValue();

            } catch (InterruptedException iex) {
                cancel(true);

            } catch (ExecutionException eex) {
                WorkerErrorDialog.showWorkerError(eex, new String("FitsConverter"));
                cancel(true);
            } catch (CancellationException cex) {
                cancel(true);
            }
            primConvert = null;

            // No go ahead
            if (isCancelled()) {
                return null;
            }
            // The three-plane path labels its result RGB.
            imageData[3] = "RGB";
            fillColorPlanes = null;
        }
        // convert bit depths that were rounded up above.

        if (roundUpBit) {
            // The pass is chosen by bitPixValue, the depth of the last plane read. 16 runs
            // ImageDataConverter in mode 0 and 32 in mode 1; any other depth, 64 included, has no
            // pass here.
            if (bitPixValue == 16) {
                ImageDataConverter uLSBConvert
                        = new ImageDataConverter(imageData, 0, 0d, false, false);

                // The whole slot array goes to the converter, and the array it returns replaces
                // imageData, so later steps read that worker's version of every slot.
                IntegrationController.objectConverterExecutor.submit(uLSBConvert);
                while (!uLSBConvert.isDone()) {
                    try {
                        Thread.sleep(1L);
                    } catch (InterruptedException inex) {
                    }

                    // Interrupts during this wait are swallowed, so only a cancel of this task
                    // ends it early, and that cancel is passed on to the converter.
                    if (isCancelled()) {
                        uLSBConvert.cancel(true);
                        uLSBConvert = null;
                        return null;
                    }
                }

                try {
                    imageData = (Object[]) uLSBConvert.get();
                } catch (InterruptedException iex) {
                    cancel(true);

                } catch (ExecutionException eex) {
                    WorkerErrorDialog.showWorkerError(eex, new String("ImageObjectConverterWorker"));
                    cancel(true);
                } catch (CancellationException cex) {
                    cancel(true);
                }
                uLSBConvert = null;
                // No go ahead
                if (isCancelled()) {
                    return null;
                }
            } else if (bitPixValue == 32) {
                // Same pass for widened 32-bit data, using mode 1.
                ImageDataConverter uLSBConvert
                        = new ImageDataConverter(imageData, 1, 0d, false, false);

                IntegrationController.objectConverterExecutor.submit(uLSBConvert);
                while (!uLSBConvert.isDone()) {
                    try {
                        Thread.sleep(1L);
                    } catch (InterruptedException inex) {
                    }

                    if (isCancelled()) {
                        uLSBConvert.cancel(true);
                        uLSBConvert = null;
                        return null;
                    }
                }

                try {
                    // As above, the returned array becomes imageData for everything that follows.
                    imageData = (Object[]) uLSBConvert.get();
                } catch (InterruptedException iex) {
                    cancel(true);

                } catch (ExecutionException eex) {
                    WorkerErrorDialog.showWorkerError(eex, new String("ImageObjectConverterWorker"));
                    cancel(true);
                } catch (CancellationException cex) {
                    cancel(true);
                }
                uLSBConvert = null;
                // No go ahead
                if (isCancelled()) {
                    return null;
                }
            }
        }

        // Mirrored frames are turned 180 degrees after conversion and before calibration, so the
        // calibration worker receives the turned image.
        if (isMirrored) {
            BufferedImage rotatedImage = ImageOps.rotate180(((BufferedImage) imageData[1]), true);
            imageData[1] = null;
            imageData[1] = rotatedImage;
            rotatedImage = null;
        }

        // Plain frames go through calibration, then normalization or background neutralization,
        // with progress running from 65 to 88.
        if (!cfaEnabled) {

            // No go ahead
            if (isCancelled()) {
                return null;
            }

            // Four zeros go to slot 15 before calibration and are stored again after it, so the
            // slot holds this array again once the calibration worker has had imageData.
            int[] stretchedPoints = new int[4];
            stretchedPoints[0] = 0;
            stretchedPoints[1] = 0;
            stretchedPoints[2] = 0;
            stretchedPoints[3] = 0;
            imageData[15] = stretchedPoints;
            // Calibration runs only if at least one of the seven corrections is on; the empty
            // branch covers the case with none.
            if (!(((useBias | useDark | useFlat
                    | useBadPixelMap | coldColumnEnabled | hotColumnEnabled | hotPixelEnabled)))) {
            } else {

                CalibrationWorker2 takeover;

                // Slots 18 and 17 are passed in that order, height before width, each cast to
                // Double; a non-Double value there throws ClassCastException. The final 1d is
                // passed the same way in each branch.
                takeover = new CalibrationWorker2(imageData, biasFile, biasName, darkFile,
                        darkName, flatFile, flatName, badPixelMapFile, badPixelMapName, darkScalingEnabled,
                        darkScaleFactors, demosaicAlgorithm, (Double) imageData[18], (Double) imageData[17],
                        adaptivePedestal, coldColumnEnabled, coldColumnKappa, hotColumnEnabled, hotColumnKappa,
                        hotPixelEnabled, hotPixelKappa, 1d);

                // Calibration reports 65 + 0.18 × p, covering 65 to 83; p = 50 gives 74.
                IntegrationController.calibrationExecutor.submit(takeover);

                // Ask for finish of calibration.
                while (!takeover.isDone()) {
                    // An interrupt during this sleep is swallowed, so only a cancel of this task,
                    // passed on to the worker, ends the wait early.
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException interruptedException) {
                    }

                    // No go ahead
                    if (isCancelled()) {
                        takeover.cancel(true);
                        takeover = null;
                        return null;
                    }

                    setProgress((int) (65 + (0.18 * takeover.getProgress())));
                }

                try {
                    // get waits and rethrows any worker error. With dark scaling on, the factors
                    // the worker chose go to slot 42.
                    takeover.get();
                    // get scaleFactors
                    if (darkScalingEnabled) {
                        imageData[42] = takeover.getScaleFactors();
                    }
                } catch (InterruptedException iex) {
                    cancel(true);

                } catch (ExecutionException eex) {
                    WorkerErrorDialog.showWorkerError(eex, new String("LightFrameCalibration"));
                    cancel(true);
                } catch (CancellationException cex) {
                    cancel(true);
                }

                takeover = null;

                // No go ahead
                if (isCancelled()) {
                    return null;
                }
            }

            // No go ahead
            if (isCancelled()) {
                return null;
            }

            // Progress 83 opens the normalization range.
            setProgress(83);
            // Slot 15 is reset to the zero array before normalization reads the slot array.
            imageData[15] = stretchedPoints;

            // When extraSettings is set, the frame is normalized against reference data: index 3
            // is read as a Boolean and index 0 as an Object[][] table, together with this frame's
            // index.
            if (extraSettings != null) {
                ImageNormalizer normalizeObject
                        = new ImageNormalizer(imageData, (Boolean) extraSettings[3],
                                (Object[][]) extraSettings[0], frameIndex,
                                normalizationMethod,
                                neutralizeBackground, false, null, null,
                                0, 0, 0D);

                // Normalization reports 83 + 0.05 × p and ends at 88; p = 60 gives 86.
                IntegrationController.normalizerExecutor.submit(normalizeObject);
                while (!normalizeObject.isDone()) {
                    try {
                        Thread.sleep(1L);
                    } catch (InterruptedException iex) {
                        // Unlike the calibration wait, an interrupt here cancels the normalizer
                        // and returns null at once.
                        normalizeObject.cancel(true);
                        normalizeObject = null;
                        return null;
                    }
                    // Generate progress share to
                    setProgress((int) (normalizeObject.getProgress() * 0.05 + 83.0));
                }

                try {
                    // The normalizer's returned array replaces imageData, as the bit-depth pass
                    // did.
                    imageData = (Object[]) normalizeObject.get();
                } catch (InterruptedException iex) {
                    cancel(true);
                } catch (ExecutionException eex) {
                    WorkerErrorDialog.showWorkerError(eex, new String("ImageNormalizer"));
                    cancel(true);
                } catch (CancellationException cex) {
                    cancel(true);
                }

                normalizeObject = null;

                // No go ahead
                if (isCancelled()) {
                    return null;
                }
            } else {
                // Reached only when extraSettings is null, so neutralization runs without
                // reference data and only when neutralizeBackground asks for it.
                if (((extraSettings == null) & (neutralizeBackground))) {
                    BackgroundNeutralizer correct = new BackgroundNeutralizer(imageData);
                    IntegrationController.backgroundNeutralizerExecutor.submit(correct);

                    while (!correct.isDone()) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException interruptedException) {
                        }

                        // No go ahead
                        if (isCancelled()) {
                            correct.cancel(true);
                            correct = null;
                            return null;
                        }

                        // Neutralization shares the 83-to-88 range; p = 100 gives 88.
                        setProgress((int) (83 + (0.05 * correct.getProgress())));
                    }
                    try {
                        imageData = (Object[]) correct.get();
                    } catch (InterruptedException iex) {
                        cancel(true);
                    } catch (ExecutionException eex) {
                        WorkerErrorDialog.showWorkerError(eex, new String("BackgroundNeutralizerWorker"));
                        cancel(true);
                    } catch (CancellationException cex) {
                        cancel(true);
                    }
                    correct = null;

                    // No go ahead
                    if (isCancelled()) {
                        return null;
                    }
                }
            }

            // No go ahead
            if (isCancelled()) {
                return null;
            }

            // 88 ends the plain path; only the file reference and progress 100 follow.
            setProgress(88);
        } else if (cfaEnabled) { // image is CFA data
            // CFA frames: the single-band image is split into three bands by pattern, then
            // calibrated, normalized, hole-fixed and turned into the final colour image, with
            // progress from 65 to 98.
            int srcWidth = ((BufferedImage) imageData[1]).getWidth();
            int srcHeight = ((BufferedImage) imageData[1]).getHeight();

            int orgSrcWidth = srcWidth;
            int orgSrcHeight = srcHeight;

            // Odd sizes are trimmed by one to whole 2 × 2 cells: 4017 × 2673 gives 4016 × 2672.
            // The untrimmed sizes stay in orgSrcWidth and orgSrcHeight.
            if ((srcWidth & 1) != 0) {
                srcWidth--;
            }
            if ((srcHeight & 1) != 0) {
                srcHeight--;
            }

            // cfaChannelCount is 3 in each depth branch and is handed to the hole fixer.
            int cfaChannelCount;
            WritableRaster mainRaster;
            MonochromeCfaConverter cfaMonoWorker;

            // Depths 8, 16, 32, -32 and -64 each run this same chain. Any other bitPixValue, such
            // as 64, skips CFA processing and returns the converted image unchanged.
            if (bitPixValue == 8) {
                cfaChannelCount = 3;
                // The converter reads the raster of the image currently in slot 1.
                mainRaster = (((BufferedImage) imageData[1]).getRaster());

                // bayerSet, from the header or the user's choice, is the pattern the converter
                // uses to split the mosaic.
                cfaMonoWorker = new MonochromeCfaConverter(mainRaster, bayerSet);
                IntegrationController.cfaConverterExecutor.submit(cfaMonoWorker);
                // Interrupts during this sleep are swallowed; only a cancel of this task, passed
                // on to the worker, ends the wait early.
                while (!cfaMonoWorker.isDone()) {
                    try {
                        Thread.sleep(1L);
                    } catch (InterruptedException e) {
                    }

                    if (isCancelled()) {
                        cfaMonoWorker.cancel(true);
                        cfaMonoWorker = null;
                        return null;
                    }

                    // The three-band split takes 65 to 75: 65 + 0.1 × p, so p = 40 gives 69.
                    setProgress((int) (65.0 + 0.1 * cfaMonoWorker.getProgress()));
                }

                mainRaster = null;
                try {
                    // A failed split cancels the task and the check below returns null before the
                    // raster is used.
                    mainRaster = cfaMonoWorker.get();
                } catch (InterruptedException iex) {
                    cancel(true);

                } catch (ExecutionException eex) {
                    WorkerErrorDialog.showWorkerError(eex, new String("ConvertMonochromeCFAToThreeBandedRaster"));
                    cancel(true);
                } catch (CancellationException cex) {
                    cancel(true);
                }
                cfaMonoWorker = null;

                // No go ahead
                if (isCancelled()) {
                    return null;
                }

                imageData[1] = null;
                // The old image is cleared from slot 1 first, then createSrgbImage wraps the
                // three-band raster as the new slot-1 image.
                imageData[1] = ColorImages.createSrgbImage(mainRaster);
                mainRaster = null;

                imageData[3] = "RGB";
                // For 8-bit data the maximum is fixed at 255 rather than measured.
                imageData[23] = (double) MAX_8BIT_VALUE;

                // No go ahead
                if (isCancelled()) {
                    return null;
                }

                setProgress(75);
                // Zeros go to slot 15 again, as on the plain path.
                int[] stretchedPoints = new int[4];
                stretchedPoints[0] = 0;
                stretchedPoints[1] = 0;
                stretchedPoints[2] = 0;
                stretchedPoints[3] = 0;
                // store in deposit for future uses.
                imageData[15] = stretchedPoints;

                // Calibration here works on the three-band image, after the pattern split, in the
                // 75-to-83 range.
                if (!(((useBias | useDark | useFlat
                        | useBadPixelMap | coldColumnEnabled | hotColumnEnabled | hotPixelEnabled)))) {
                    // no code here to do.
                } else {
                    CalibrationWorker2 takeover;

                    takeover = new CalibrationWorker2(imageData, biasFile, biasName, darkFile,
                            darkName, flatFile, flatName, badPixelMapFile, badPixelMapName, darkScalingEnabled,
                            darkScaleFactors, demosaicAlgorithm, (Double) imageData[18], (Double) imageData[17],
                            adaptivePedestal, coldColumnEnabled, coldColumnKappa, hotColumnEnabled, hotColumnKappa,
                            hotPixelEnabled, hotPixelKappa, 1d);

                    IntegrationController.calibrationExecutor.submit(takeover);

                    // Ask for finish of calibration.
                    while (!takeover.isDone()) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException interruptedException) {
                        }

                        // No go ahead
                        if (isCancelled()) {
                            takeover.cancel(true);
                            takeover = null;
                            return null;
                        }

                        // 75 + 0.08 × p: a calibration half done reports 79.
                        setProgress((int) (75 + (0.08 * takeover.getProgress())));
                    }

                    try {
                        takeover.get();
                        // get scaleFactors
                        if (darkScalingEnabled) {
                            imageData[42] = takeover.getScaleFactors();
                        }
                    } catch (InterruptedException iex) {
                        cancel(true);

                    } catch (ExecutionException eex) {
                        WorkerErrorDialog.showWorkerError(eex, new String("LightFrameCalibration"));
                        cancel(true);
                    } catch (CancellationException cex) {
                        cancel(true);
                    }

                    takeover = null;

                    // No go ahead
                    if (isCancelled()) {
                        return null;
                    }
                }
                // No go ahead
                if (isCancelled()) {
                    return null;
                }

                setProgress(83);
                imageData[15] = stretchedPoints;
                int[] lBPosition = new int[2];
                // Slot 21 is overwritten with the current image's width and height as a two-entry
                // int array, replacing what the metadata pass stored there.
                lBPosition[0] = ((BufferedImage) imageData[1]).getWidth();
                lBPosition[1] = ((BufferedImage) imageData[1]).getHeight();
                imageData[21] = lBPosition;
                stretchedPoints = null;

                // Normalization or neutralization follows calibration, here in the narrower
                // 83-to-87 range.
                if (extraSettings != null) {
                    ImageNormalizer normalizeObject
                            = new ImageNormalizer(imageData,
                                    (Boolean) extraSettings[3],
                                    (Object[][]) extraSettings[0], frameIndex,
                                    normalizationMethod,
                                    neutralizeBackground, false,
                                    null, null, 0,
                                    0, 0D
                            );

                    // The normalizer gets the same arguments as on the plain path and its returned
                    // array again replaces imageData.
                    IntegrationController.normalizerExecutor.submit(normalizeObject);

                    // Wait for the normalizer.
                    while (!normalizeObject.isDone()) {
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException iex) {
                            normalizeObject.cancel(true);
                            normalizeObject = null;
                            return null;
                        }
                        // Generate progress share to
                        setProgress((int) (normalizeObject.getProgress() * 0.04 + 83.0));
                    }

                    try {
                        imageData = (Object[]) normalizeObject.get();
                    } catch (InterruptedException iex) {
                        cancel(true);
                    } catch (ExecutionException eex) {
                        WorkerErrorDialog.showWorkerError(eex, new String("ImageNormalizer"));
                        cancel(true);
                    } catch (CancellationException cex) {
                        cancel(true);
                    }

                    normalizeObject = null;

                    // No go ahead
                    if (isCancelled()) {
                        return null;
                    }
                } else {
                    // Neutralization without reference data uses 83 + 0.04 × p, so p = 50 gives
                    // 85.
                    if (((extraSettings == null) & (neutralizeBackground))) {
                        BackgroundNeutralizer correct = new BackgroundNeutralizer(imageData);

                        IntegrationController.backgroundNeutralizerExecutor.submit(correct);

                        // Ask for finish of neutralizing, when not terminated or change of workState (e. g. cancel).
                        while (!correct.isDone()) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException interruptedException) {
                            }

                            // No go ahead
                            if (isCancelled()) {
                                correct.cancel(true);
                                correct = null;
                                return null;
                            }
                            setProgress((int) (83 + (0.04 * correct.getProgress())));
                        }

                        try {
                            imageData = (Object[]) correct.get();
                        } catch (InterruptedException iex) {
                            cancel(true);
                        } catch (ExecutionException eex) {
                            WorkerErrorDialog.showWorkerError(eex, new String("BackgroundNeutralizerWorker"));
                            cancel(true);
                        } catch (CancellationException cex) {
                            cancel(true);
                        }
                        correct = null;

                        // No go ahead
                        if (isCancelled()) {
                            return null;
                        }
                    }
                }
                // No go ahead
                if (isCancelled()) {
                    return null;
                }

                setProgress(87);

                // The hole fixer works on the image after normalization, with the same bayerSet
                // and channel count 3; its result replaces slot 1.
                CFAHoleFixer holeFixer
                        = new CFAHoleFixer(bayerSet, (BufferedImage) imageData[1], cfaChannelCount);

                IntegrationController.cfaHoleFixerExecutor.submit(holeFixer);

                // An interrupt during this wait cancels the hole fixer and returns null
                // immediately.
                while (!holeFixer.isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException interruptedException) {
                        holeFixer.cancel(true);
                        holeFixer = null;
                        return null;
                    }

                    // 87 + 0.03 × p covers 87 to 90, so p = 100 gives 90.
                    setProgress((int) (87 + (0.03 * holeFixer.getProgress())));
                }
                try {
                    imageData[1] = holeFixer.get();
                } catch (InterruptedException iex) {
                    cancel(true);
                } catch (ExecutionException eex) {
                    WorkerErrorDialog.showWorkerError(eex, new String("CFAHoleFixxer"));
                    cancel(true);
                } catch (CancellationException cex) {
                    cancel(true);
                }
                holeFixer = null;

                // No go ahead
                if (isCancelled()) {
                    return null;
                }

                setProgress(90);

                // CfaImageCreator takes the hole-fixed image and returns the image that ends up in
                // slot 1. It reports 90 + 0.08 × p, which reaches 98 at most.
                CfaImageCreator cfaWorker = new CfaImageCreator((BufferedImage) imageData[1]);

                IntegrationController.cfaImageCreatorExecutor.submit(cfaWorker);

                while (!cfaWorker.isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException interruptedException) {
                        cfaWorker.cancel(true);
                        cfaWorker = null;
                        return null;
                    }

                    // p = 75 gives 96; progress jumps to 100 only after the file reference is
                    // stored.
                    setProgress((int) (90 + (0.08 * cfaWorker.getProgress())));
                }

                try {
                    imageData[1] = cfaWorker.get();
                } catch (InterruptedException iex) {
                    cancel(true);
                } catch (ExecutionException eex) {
                    WorkerErrorDialog.showWorkerError(eex, new String("CFAImageCreator"));
                    cancel(true);
                } catch (CancellationException cex) {
                    cancel(true);
                }
                cfaWorker = null;

                // No go ahead
                if (isCancelled()) {
                    return null;
                }

            } else if (bitPixValue == 16) {
                // The 16-bit branch repeats the 8-bit chain step for step; only the fixed maximum
                // differs.
                cfaChannelCount = 3;
                mainRaster = (((BufferedImage) imageData[1]).getRaster());

                cfaMonoWorker = new MonochromeCfaConverter(mainRaster, bayerSet);
                IntegrationController.cfaConverterExecutor.submit(cfaMonoWorker);
                while (!cfaMonoWorker.isDone()) {
                    try {
                        Thread.sleep(1L);
                    } catch (InterruptedException e) {
                    }

                    if (isCancelled()) {
                        cfaMonoWorker.cancel(true);
                        cfaMonoWorker = null;
                        return null;
                    }

                    // Same 65-to-75 split range as for 8-bit data; p = 80 gives 73.
                    setProgress((int) (65.0 + 0.1 * cfaMonoWorker.getProgress()));
                }

                mainRaster = null;
                try {
                    mainRaster = cfaMonoWorker.get();
                } catch (InterruptedException iex) {
                    cancel(true);

                } catch (ExecutionException eex) {
                    WorkerErrorDialog.showWorkerError(eex, new String("ConvertMonochromeCFAToThreeBandedRaster"));
                    cancel(true);
                } catch (CancellationException cex) {
                    cancel(true);
                }
                cfaMonoWorker = null;

                // No go ahead
                if (isCancelled()) {
                    return null;
                }

                // Slot 1 is cleared before the three-band image replaces it.
                imageData[1] = null;
                imageData[1] = ColorImages.createSrgbImage(mainRaster);
                mainRaster = null;

                imageData[3] = "RGB";
                // The maximum is fixed at 65535 for 16-bit data.
                imageData[23] = (double) MAX_16BIT_VALUE;

                // No go ahead
                if (isCancelled()) {
                    return null;
                }

                setProgress(75);
                int[] stretchedPoints = new int[4];
                stretchedPoints[0] = 0;
                stretchedPoints[1] = 0;
                stretchedPoints[2] = 0;
                stretchedPoints[3] = 0;
                // store in deposit for future uses.
                imageData[15] = stretchedPoints;

                // With none of the seven corrections on, calibration is skipped and progress moves
                // straight from 75 to 83.
                if (!(((useBias | useDark | useFlat
                        | useBadPixelMap | coldColumnEnabled | hotColumnEnabled | hotPixelEnabled)))) {
                    // no code here to do.
                } else {
                    CalibrationWorker2 takeover;

                    takeover = new CalibrationWorker2(imageData, biasFile, biasName, darkFile,
                            darkName, flatFile, flatName, badPixelMapFile, badPixelMapName, darkScalingEnabled,
                            darkScaleFactors, demosaicAlgorithm, (Double) imageData[18], (Double) imageData[17],
                            adaptivePedestal, coldColumnEnabled, coldColumnKappa, hotColumnEnabled, hotColumnKappa,
                            hotPixelEnabled, hotPixelKappa, 1d);

                    IntegrationController.calibrationExecutor.submit(takeover);

                    // Ask for finish of calibration.
                    while (!takeover.isDone()) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException interruptedException) {
                        }

                        // No go ahead
                        if (isCancelled()) {
                            takeover.cancel(true);
                            takeover = null;
                            return null;
                        }

                        // For p = 25 this gives 75 + 2 = 77.
                        setProgress((int) (75 + (0.08 * takeover.getProgress())));
                    }

                    try {
                        takeover.get();
                        // get scaleFactors
                        if (darkScalingEnabled) {
                            imageData[42] = takeover.getScaleFactors();
                        }
                    } catch (InterruptedException iex) {
                        cancel(true);

                    } catch (ExecutionException eex) {
                        WorkerErrorDialog.showWorkerError(eex, new String("LightFrameCalibration"));
                        cancel(true);
                    } catch (CancellationException cex) {
                        cancel(true);
                    }

                    takeover = null;

                    // No go ahead
                    if (isCancelled()) {
                        return null;
                    }
                }
                // No go ahead
                if (isCancelled()) {
                    return null;
                }

                setProgress(83);
                imageData[15] = stretchedPoints;
                int[] lBPosition = new int[2];
                lBPosition[0] = ((BufferedImage) imageData[1]).getWidth();
                lBPosition[1] = ((BufferedImage) imageData[1]).getHeight();
                // Width and height are taken after calibration, from the image then in slot 1.
                imageData[21] = lBPosition;
                stretchedPoints = null;

                // Reference normalization is chosen whenever extraSettings is non-null, regardless
                // of neutralizeBackground.
                if (extraSettings != null) {
                    ImageNormalizer normalizeObject
                            = new ImageNormalizer(imageData,
                                    (Boolean) extraSettings[3],
                                    (Object[][]) extraSettings[0], frameIndex,
                                    normalizationMethod,
                                    neutralizeBackground, false,
                                    null, null, 0,
                                    0, 0D
                            );

                    IntegrationController.normalizerExecutor.submit(normalizeObject);

                    // Wait for the normalizer.
                    while (!normalizeObject.isDone()) {
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException iex) {
                            normalizeObject.cancel(true);
                            normalizeObject = null;
                            return null;
                        }
                        // Generate progress share to
                        setProgress((int) (normalizeObject.getProgress() * 0.04 + 83.0));
                    }

                    try {
                        imageData = (Object[]) normalizeObject.get();
                    } catch (InterruptedException iex) {
                        cancel(true);
                    } catch (ExecutionException eex) {
                        WorkerErrorDialog.showWorkerError(eex, new String("ImageNormalizer"));
                        cancel(true);
                    } catch (CancellationException cex) {
                        cancel(true);
                    }

                    normalizeObject = null;

                    // No go ahead
                    if (isCancelled()) {
                        return null;
                    }
                } else {
                    // With extraSettings null and neutralizeBackground off, neither worker runs
                    // and the image goes straight to hole fixing.
                    if (((extraSettings == null) & (neutralizeBackground))) {
                        BackgroundNeutralizer correct = new BackgroundNeutralizer(imageData);

                        IntegrationController.backgroundNeutralizerExecutor.submit(correct);

                        // Ask for finish of neutralizing, when not terminated or change of workState (e. g. cancel).
                        while (!correct.isDone()) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException interruptedException) {
                            }

                            // No go ahead
                            if (isCancelled()) {
                                correct.cancel(true);
                                correct = null;
                                return null;
                            }
                            setProgress((int) (83 + (0.04 * correct.getProgress())));
                        }

                        try {
                            imageData = (Object[]) correct.get();
                        } catch (InterruptedException iex) {
                            cancel(true);
                        } catch (ExecutionException eex) {
                            WorkerErrorDialog.showWorkerError(eex, new String("BackgroundNeutralizerWorker"));
                            cancel(true);
                        } catch (CancellationException cex) {
                            cancel(true);
                        }
                        correct = null;

                        // No go ahead
                        if (isCancelled()) {
                            return null;
                        }
                    }
                }
                // No go ahead
                if (isCancelled()) {
                    return null;
                }

                setProgress(87);

                // Hole fixing here gets the 16-bit three-band image after normalization.
                CFAHoleFixer holeFixer
                        = new CFAHoleFixer(bayerSet, (BufferedImage) imageData[1], cfaChannelCount);

                IntegrationController.cfaHoleFixerExecutor.submit(holeFixer);

                // Ask for finish of hole-fixxing, when not terminated.
                while (!holeFixer.isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException interruptedException) {
                        holeFixer.cancel(true);
                        holeFixer = null;
                        return null;
                    }

                    setProgress((int) (87 + (0.03 * holeFixer.getProgress())));
                }
                try {
                    // A failed hole fix cancels the task; the following check returns null before
                    // CFA image creation.
                    imageData[1] = holeFixer.get();
                } catch (InterruptedException iex) {
                    cancel(true);
                } catch (ExecutionException eex) {
                    WorkerErrorDialog.showWorkerError(eex, new String("CFAHoleFixxer"));
                    cancel(true);
                } catch (CancellationException cex) {
                    cancel(true);
                }
                holeFixer = null;

                // No go ahead
                if (isCancelled()) {
                    return null;
                }

                setProgress(90);
                // The last CFA step, with the 90-to-98 progress range.
                CfaImageCreator cfaWorker = new CfaImageCreator((BufferedImage) imageData[1]);

                IntegrationController.cfaImageCreatorExecutor.submit(cfaWorker);

                while (!cfaWorker.isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException interruptedException) {
                        cfaWorker.cancel(true);
                        cfaWorker = null;
                        return null;
                    }

                    setProgress((int) (90 + (0.08 * cfaWorker.getProgress())));
                }

                try {
                    imageData[1] = cfaWorker.get();
                } catch (InterruptedException iex) {
                    cancel(true);
                } catch (ExecutionException eex) {
                    WorkerErrorDialog.showWorkerError(eex, new String("CFAImageCreator"));
                    cancel(true);
                } catch (CancellationException cex) {
                    cancel(true);
                }
                cfaWorker = null;

                // No go ahead
                if (isCancelled()) {
                    return null;
                }

            } else if (bitPixValue == 32) {
                // 32-bit integer frames follow the same chain; their maximum is fixed at 2^32 - 1.
                cfaChannelCount = 3;
                mainRaster = (((BufferedImage) imageData[1]).getRaster());

                cfaMonoWorker = new MonochromeCfaConverter(mainRaster, bayerSet);
                IntegrationController.cfaConverterExecutor.submit(cfaMonoWorker);
                while (!cfaMonoWorker.isDone()) {
                    try {
                        Thread.sleep(1L);
                    } catch (InterruptedException e) {
                    }

                    if (isCancelled()) {
                        cfaMonoWorker.cancel(true);
                        cfaMonoWorker = null;
                        return null;
                    }

                    setProgress((int) (65.0 + 0.1 * cfaMonoWorker.getProgress()));
                }

                // The split result replaces mainRaster only when get succeeds; otherwise the task
                // cancels.
                mainRaster = null;
                try {
                    mainRaster = cfaMonoWorker.get();
                } catch (InterruptedException iex) {
                    cancel(true);

                } catch (ExecutionException eex) {
                    WorkerErrorDialog.showWorkerError(eex, new String("ConvertMonochromeCFAToThreeBandedRaster"));
                    cancel(true);
                } catch (CancellationException cex) {
                    cancel(true);
                }
                cfaMonoWorker = null;

                // No go ahead
                if (isCancelled()) {
                    return null;
                }

                imageData[1] = null;
                imageData[1] = ColorImages.createSrgbImage(mainRaster);
                mainRaster = null;
                // The image becomes three-band, so slot 3 is relabelled RGB even though it held a
                // plain image before.
                imageData[3] = "RGB";
                // The long 4294967295 converts to double exactly, so slot 23 holds 4.294967295E9.
                imageData[23] = (double) MAX_32BIT_VALUE;

                // No go ahead
                if (isCancelled()) {
                    return null;
                }

                setProgress(75);
                int[] stretchedPoints = new int[4];
                stretchedPoints[0] = 0;
                stretchedPoints[1] = 0;
                stretchedPoints[2] = 0;
                stretchedPoints[3] = 0;
                // store in deposit for future uses.
                imageData[15] = stretchedPoints;

                // Calibration is triggered by the same seven flags as in the other branches.
                if (!(((useBias | useDark | useFlat
                        | useBadPixelMap | coldColumnEnabled | hotColumnEnabled | hotPixelEnabled)))) {
                    // no code here to do.
                } else {
                    CalibrationWorker2 takeover;

                    takeover = new CalibrationWorker2(imageData, biasFile, biasName, darkFile,
                            darkName, flatFile, flatName, badPixelMapFile, badPixelMapName, darkScalingEnabled,
                            darkScaleFactors, demosaicAlgorithm, (Double) imageData[18], (Double) imageData[17],
                            adaptivePedestal, coldColumnEnabled, coldColumnKappa, hotColumnEnabled, hotColumnKappa,
                            hotPixelEnabled, hotPixelKappa, 1d);

                    IntegrationController.calibrationExecutor.submit(takeover);

                    // Ask for finish of calibration.
                    while (!takeover.isDone()) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException interruptedException) {
                        }

                        // No go ahead
                        if (isCancelled()) {
                            takeover.cancel(true);
                            takeover = null;
                            return null;
                        }

                        // p = 100 gives 83, where the normalization range starts.
                        setProgress((int) (75 + (0.08 * takeover.getProgress())));
                    }

                    try {
                        takeover.get();
                        // get scaleFactors
                        if (darkScalingEnabled) {
                            imageData[42] = takeover.getScaleFactors();
                        }
                    } catch (InterruptedException iex) {
                        cancel(true);

                    } catch (ExecutionException eex) {
                        WorkerErrorDialog.showWorkerError(eex, new String("LightFrameCalibration"));
                        cancel(true);
                    } catch (CancellationException cex) {
                        cancel(true);
                    }

                    takeover = null;

                    // No go ahead
                    if (isCancelled()) {
                        return null;
                    }
                }
                // No go ahead
                if (isCancelled()) {
                    return null;
                }

                setProgress(83);
                imageData[15] = stretchedPoints;
                int[] lBPosition = new int[2];
                lBPosition[0] = ((BufferedImage) imageData[1]).getWidth();
                lBPosition[1] = ((BufferedImage) imageData[1]).getHeight();
                // Storing the size after calibration keeps slot 21 in step with the image the
                // normalizer reads.
                imageData[21] = lBPosition;
                stretchedPoints = null;

                // Normalization uses the reference table at extraSettings[0] and the frame's own
                // index.
                if (extraSettings != null) {
                    ImageNormalizer normalizeObject
                            = new ImageNormalizer(imageData,
                                    (Boolean) extraSettings[3],
                                    (Object[][]) extraSettings[0], frameIndex,
                                    normalizationMethod,
                                    neutralizeBackground, false,
                                    null, null, 0,
                                    0, 0D
                            );

                    IntegrationController.normalizerExecutor.submit(normalizeObject);

                    // Wait for the normalizer.
                    while (!normalizeObject.isDone()) {
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException iex) {
                            normalizeObject.cancel(true);
                            normalizeObject = null;
                            return null;
                        }
                        // Generate progress share to
                        setProgress((int) (normalizeObject.getProgress() * 0.04 + 83.0));
                    }

                    try {
                        imageData = (Object[]) normalizeObject.get();
                    } catch (InterruptedException iex) {
                        cancel(true);
                    } catch (ExecutionException eex) {
                        WorkerErrorDialog.showWorkerError(eex, new String("ImageNormalizer"));
                        cancel(true);
                    } catch (CancellationException cex) {
                        cancel(true);
                    }

                    normalizeObject = null;

                    // No go ahead
                    if (isCancelled()) {
                        return null;
                    }
                } else {
                    if (((extraSettings == null) & (neutralizeBackground))) {
                        BackgroundNeutralizer correct = new BackgroundNeutralizer(imageData);

                        IntegrationController.backgroundNeutralizerExecutor.submit(correct);

                        // Ask for finish of neutralizing, when not terminated or change of workState (e. g. cancel).
                        while (!correct.isDone()) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException interruptedException) {
                            }

                            // No go ahead
                            if (isCancelled()) {
                                correct.cancel(true);
                                correct = null;
                                return null;
                            }
                            setProgress((int) (83 + (0.04 * correct.getProgress())));
                        }

                        try {
                            imageData = (Object[]) correct.get();
                        } catch (InterruptedException iex) {
                            cancel(true);
                        } catch (ExecutionException eex) {
                            WorkerErrorDialog.showWorkerError(eex, new String("BackgroundNeutralizerWorker"));
                            cancel(true);
                        } catch (CancellationException cex) {
                            cancel(true);
                        }
                        correct = null;

                        // No go ahead
                        if (isCancelled()) {
                            return null;
                        }
                    }
                }
                // No go ahead
                if (isCancelled()) {
                    return null;
                }

                setProgress(87);

                // Hole fixing again gets bayerSet, so the pattern chosen earlier applies through
                // the whole chain.
                CFAHoleFixer holeFixer
                        = new CFAHoleFixer(bayerSet, (BufferedImage) imageData[1], cfaChannelCount);

                IntegrationController.cfaHoleFixerExecutor.submit(holeFixer);

                // Ask for finish of hole-fixxing, when not terminated.
                while (!holeFixer.isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException interruptedException) {
                        holeFixer.cancel(true);
                        holeFixer = null;
                        return null;
                    }

                    setProgress((int) (87 + (0.03 * holeFixer.getProgress())));
                }

                try {
                    imageData[1] = holeFixer.get();
                } catch (InterruptedException iex) {
                    cancel(true);
                } catch (ExecutionException eex) {
                    WorkerErrorDialog.showWorkerError(eex, new String("CFAHoleFixxer"));
                    cancel(true);
                } catch (CancellationException cex) {
                    cancel(true);
                }
                holeFixer = null;

                // No go ahead
                if (isCancelled()) {
                    return null;
                }

                setProgress(90);
                // CFA image creation for 32-bit data; its result is the final slot-1 image.
                CfaImageCreator cfaWorker = new CfaImageCreator((BufferedImage) imageData[1]);

                IntegrationController.cfaImageCreatorExecutor.submit(cfaWorker);

                // Ask for finish of CFA-interpolation, when not terminated.
                while (!cfaWorker.isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException interruptedException) {
                        cfaWorker.cancel(true);
                        cfaWorker = null;
                        return null;
                    }

                    setProgress((int) (90 + (0.08 * cfaWorker.getProgress())));
                }

                try {
                    imageData[1] = cfaWorker.get();
                } catch (InterruptedException iex) {
                    cancel(true);
                } catch (ExecutionException eex) {
                    WorkerErrorDialog.showWorkerError(eex, new String("CFAImageCreator"));
                    cancel(true);
                } catch (CancellationException cex) {
                    cancel(true);
                }
                cfaWorker = null;

                // No go ahead
                if (isCancelled()) {
                    return null;
                }

            } else if (bitPixValue == -32) {
                // Float frames (BITPIX -32) use the same chain, but their maximum is measured from
                // the pixels.
                cfaChannelCount = 3;
                mainRaster = (((BufferedImage) imageData[1]).getRaster());

                cfaMonoWorker = new MonochromeCfaConverter(mainRaster, bayerSet);
                IntegrationController.cfaConverterExecutor.submit(cfaMonoWorker);
                // Ask for finish of the CFA conversion, when not terminated or change of workState (e. g. cancel).
                while (!cfaMonoWorker.isDone()) {
                    try {
                        Thread.sleep(1L);
                    } catch (InterruptedException e) {
                    }

                    if (isCancelled()) {
                        cfaMonoWorker.cancel(true);
                        cfaMonoWorker = null;
                        return null;
                    }

                    // The split reports 65 + 0.1 × p as in every depth branch.
                    setProgress((int) (65.0 + 0.1 * cfaMonoWorker.getProgress()));
                }

                mainRaster = null;
                try {
                    // get rethrows worker errors as ExecutionException, which shows a dialog
                    // naming the split step and cancels.
                    mainRaster = cfaMonoWorker.get();
                } catch (InterruptedException iex) {
                    cancel(true);

                } catch (ExecutionException eex) {
                    WorkerErrorDialog.showWorkerError(eex, new String("ConvertMonochromeCFAToThreeBandedRaster"));
                    cancel(true);
                } catch (CancellationException cex) {
                    cancel(true);
                }

                cfaMonoWorker = null;

                // No go ahead
                if (isCancelled()) {
                    return null;
                }

                // The old image is cleared from slot 1 before the three-band image is stored.
                imageData[1] = null;
                imageData[1] = ColorImages.createSrgbImage(mainRaster);
                mainRaster = null;

                imageData[3] = "RGB";
                // StatisticsUtils.maxPixelValue reads the new slot-1 image from imageData, so it
                // has to run after the three-band image is stored there.
                imageData[23] = StatisticsUtils.maxPixelValue(imageData);

                // No go ahead
                if (isCancelled()) {
                    return null;
                }

                setProgress(75);
                int[] stretchedPoints = new int[4];
                stretchedPoints[0] = 0;
                stretchedPoints[1] = 0;
                stretchedPoints[2] = 0;
                stretchedPoints[3] = 0;
                // store in deposit for future uses.
                imageData[15] = stretchedPoints;

                // Calibration of float data uses the same worker and arguments as the integer
                // branches.
                if (!(((useBias | useDark | useFlat
                        | useBadPixelMap | coldColumnEnabled | hotColumnEnabled | hotPixelEnabled)))) {
                    // no code here to do.
                } else {
                    CalibrationWorker2 takeover;

                    takeover = new CalibrationWorker2(imageData, biasFile, biasName, darkFile,
                            darkName, flatFile, flatName, badPixelMapFile, badPixelMapName, darkScalingEnabled,
                            darkScaleFactors, demosaicAlgorithm, (Double) imageData[18], (Double) imageData[17],
                            adaptivePedestal, coldColumnEnabled, coldColumnKappa, hotColumnEnabled, hotColumnKappa,
                            hotPixelEnabled, hotPixelKappa, 1d);

                    IntegrationController.calibrationExecutor.submit(takeover);

                    // Ask for finish of calibration.
                    while (!takeover.isDone()) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException interruptedException) {
                        }

                        // No go ahead
                        if (isCancelled()) {
                            takeover.cancel(true);
                            takeover = null;
                            return null;
                        }

                        // The 75-to-83 range: p = 10 gives 75.8, which the int cast turns into 75.
                        setProgress((int) (75 + (0.08 * takeover.getProgress())));
                    }

                    try {
                        takeover.get();
                        // get scaleFactors
                        if (darkScalingEnabled) {
                            imageData[42] = takeover.getScaleFactors();
                        }
                    } catch (InterruptedException iex) {
                        cancel(true);

                    } catch (ExecutionException eex) {
                        WorkerErrorDialog.showWorkerError(eex, new String("LightFrameCalibration"));
                        cancel(true);
                    } catch (CancellationException cex) {
                        cancel(true);
                    }

                    takeover = null;

                    // No go ahead
                    if (isCancelled()) {
                        return null;
                    }
                }
                // No go ahead
                if (isCancelled()) {
                    return null;
                }

                setProgress(83);
                imageData[15] = stretchedPoints;
                int[] lBPosition = new int[2];
                lBPosition[0] = ((BufferedImage) imageData[1]).getWidth();
                lBPosition[1] = ((BufferedImage) imageData[1]).getHeight();
                // The two-entry size array replaces the metadata-pass value in slot 21.
                imageData[21] = lBPosition;
                stretchedPoints = null;

                if (extraSettings != null) {
                    ImageNormalizer normalizeObject
                            = new ImageNormalizer(imageData,
                                    (Boolean) extraSettings[3],
                                    (Object[][]) extraSettings[0], frameIndex,
                                    normalizationMethod,
                                    neutralizeBackground, false,
                                    null, null, 0,
                                    0, 0D
                            );

                    // Normalization of float data in the 83-to-87 range.
                    IntegrationController.normalizerExecutor.submit(normalizeObject);

                    // Wait for the normalizer.
                    while (!normalizeObject.isDone()) {
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException iex) {
                            normalizeObject.cancel(true);
                            normalizeObject = null;
                            return null;
                        }
                        // Generate progress share to
                        setProgress((int) (normalizeObject.getProgress() * 0.04 + 83.0));
                    }

                    try {
                        imageData = (Object[]) normalizeObject.get();
                    } catch (InterruptedException iex) {
                        cancel(true);
                    } catch (ExecutionException eex) {
                        WorkerErrorDialog.showWorkerError(eex, new String("ImageNormalizer"));
                        cancel(true);
                    } catch (CancellationException cex) {
                        cancel(true);
                    }

                    normalizeObject = null;

                    // No go ahead
                    if (isCancelled()) {
                        return null;
                    }
                } else {
                    if (((extraSettings == null) & (neutralizeBackground))) {
                        BackgroundNeutralizer correct = new BackgroundNeutralizer(imageData);

                        IntegrationController.backgroundNeutralizerExecutor.submit(correct);

                        // Ask for finish of neutralizing, when not terminated or change of workState (e. g. cancel).
                        while (!correct.isDone()) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException interruptedException) {
                            }

                            // No go ahead
                            if (isCancelled()) {
                                correct.cancel(true);
                                correct = null;
                                return null;
                            }
                            setProgress((int) (83 + (0.04 * correct.getProgress())));
                        }

                        try {
                            imageData = (Object[]) correct.get();
                        } catch (InterruptedException iex) {
                            cancel(true);
                        } catch (ExecutionException eex) {
                            WorkerErrorDialog.showWorkerError(eex, new String("BackgroundNeutralizerWorker"));
                            cancel(true);
                        } catch (CancellationException cex) {
                            cancel(true);
                        }
                        correct = null;

                        // No go ahead
                        if (isCancelled()) {
                            return null;
                        }
                    }
                }
                // No go ahead
                if (isCancelled()) {
                    return null;
                }

                setProgress(87);

                CFAHoleFixer holeFixer
                        = new CFAHoleFixer(bayerSet, (BufferedImage) imageData[1], cfaChannelCount);

                // Hole fixing of float data; an interrupt here returns null at once.
                IntegrationController.cfaHoleFixerExecutor.submit(holeFixer);

                // Ask for finish of hole-fixxing, when not terminated.
                while (!holeFixer.isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException interruptedException) {
                        holeFixer.cancel(true);
                        holeFixer = null;
                        return null;
                    }

                    setProgress((int) (87 + (0.03 * holeFixer.getProgress())));
                }

                try {
                    imageData[1] = holeFixer.get();
                } catch (InterruptedException iex) {
                    cancel(true);
                } catch (ExecutionException eex) {
                    WorkerErrorDialog.showWorkerError(eex, new String("CFAHoleFixxer"));
                    cancel(true);
                } catch (CancellationException cex) {
                    cancel(true);
                }
                holeFixer = null;

                // No go ahead
                if (isCancelled()) {
                    return null;
                }

                setProgress(90);

                // Final CFA image creation for float data.
                CfaImageCreator cfaWorker = new CfaImageCreator((BufferedImage) imageData[1]);

                IntegrationController.cfaImageCreatorExecutor.submit(cfaWorker);

                // Ask for finish of CFA-interpolation, when not terminated.
                while (!cfaWorker.isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException interruptedException) {
                        cfaWorker.cancel(true);
                        cfaWorker = null;
                        return null;
                    }

                    setProgress((int) (90 + (0.08 * cfaWorker.getProgress())));
                }

                try {
                    imageData[1] = cfaWorker.get();
                } catch (InterruptedException iex) {
                    cancel(true);
                } catch (ExecutionException eex) {
                    WorkerErrorDialog.showWorkerError(eex, new String("CFAImageCreator"));
                    cancel(true);
                } catch (CancellationException cex) {
                    cancel(true);
                }

                cfaWorker = null;

                // No go ahead
                if (isCancelled()) {
                    return null;
                }

            } else if (bitPixValue == -64) {
                // 64-bit float frames (BITPIX -64) follow the -32 chain unchanged, including the
                // measured maximum.
                cfaChannelCount = 3;
                mainRaster = (((BufferedImage) imageData[1]).getRaster());
                cfaMonoWorker = new MonochromeCfaConverter(mainRaster, bayerSet);
                IntegrationController.cfaConverterExecutor.submit(cfaMonoWorker);
                // Ask for finish of the CFA conversion, when not terminated or change of workState (e. g. cancel).
                while (!cfaMonoWorker.isDone()) {
                    try {
                        Thread.sleep(1L);
                    } catch (InterruptedException e) {
                    }
                    if (isCancelled()) {
                        cfaMonoWorker.cancel(true);
                        cfaMonoWorker = null;
                        return null;
                    }
                    setProgress((int) (65.0 + 0.1 * cfaMonoWorker.getProgress()));
                }
                mainRaster = null;
                try {
                    // A failed split cancels the task before the raster is wrapped.
                    mainRaster = cfaMonoWorker.get();
                } catch (InterruptedException iex) {
                    cancel(true);

                } catch (ExecutionException eex) {
                    WorkerErrorDialog.showWorkerError(eex, new String("ConvertMonochromeCFAToThreeBandedRaster"));
                    cancel(true);
                } catch (CancellationException cex) {
                    cancel(true);
                }
                cfaMonoWorker = null;

                // No go ahead
                if (isCancelled()) {
                    return null;
                }

                // Slot 1 is cleared and then refilled with the three-band sRGB image.
                imageData[1] = null;
                imageData[1] = ColorImages.createSrgbImage(mainRaster);
                mainRaster = null;
                imageData[3] = "RGB";
                // As for -32 data, the maximum is measured only after slot 1 holds the new image.
                imageData[23] = StatisticsUtils.maxPixelValue(imageData);

                // No go ahead
                if (isCancelled()) {
                    return null;
                }

                setProgress(75);
                int[] stretchedPoints = new int[4];
                stretchedPoints[0] = 0;
                stretchedPoints[1] = 0;
                stretchedPoints[2] = 0;
                stretchedPoints[3] = 0;
                // store in deposit for future uses.
                imageData[15] = stretchedPoints;

                // Calibration runs only when one of the seven correction flags is on.
                if (!(((useBias | useDark | useFlat
                        | useBadPixelMap | coldColumnEnabled | hotColumnEnabled | hotPixelEnabled)))) {
                    // no code here to do.
                } else {
                    CalibrationWorker2 takeover;

                    takeover = new CalibrationWorker2(imageData, biasFile, biasName, darkFile,
                            darkName, flatFile, flatName, badPixelMapFile, badPixelMapName, darkScalingEnabled,
                            darkScaleFactors, demosaicAlgorithm, (Double) imageData[18], (Double) imageData[17],
                            adaptivePedestal, coldColumnEnabled, coldColumnKappa, hotColumnEnabled, hotColumnKappa,
                            hotPixelEnabled, hotPixelKappa, 1d);

                    IntegrationController.calibrationExecutor.submit(takeover);

                    // Ask for finish of calibration.
                    while (!takeover.isDone()) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException interruptedException) {
                        }

                        // No go ahead
                        if (isCancelled()) {
                            takeover.cancel(true);
                            takeover = null;
                            return null;
                        }

                        // p = 50 gives 79, as in the other branches.
                        setProgress((int) (75 + (0.08 * takeover.getProgress())));
                    }

                    try {
                        takeover.get();
                        // get scaleFactors
                        if (darkScalingEnabled) {
                            imageData[42] = takeover.getScaleFactors();
                        }
                    } catch (InterruptedException iex) {
                        cancel(true);

                    } catch (ExecutionException eex) {
                        WorkerErrorDialog.showWorkerError(eex, new String("LightFrameCalibration"));
                        cancel(true);
                    } catch (CancellationException cex) {
                        cancel(true);
                    }

                    takeover = null;

                    // No go ahead
                    if (isCancelled()) {
                        return null;
                    }
                }
                // No go ahead
                if (isCancelled()) {
                    return null;
                }

                setProgress(83);
                imageData[15] = stretchedPoints;
                int[] lBPosition = new int[2];
                lBPosition[0] = ((BufferedImage) imageData[1]).getWidth();
                lBPosition[1] = ((BufferedImage) imageData[1]).getHeight();
                // Slot 21 now holds the post-calibration width and height.
                imageData[21] = lBPosition;
                stretchedPoints = null;

                if (extraSettings != null) {
                    ImageNormalizer normalizeObject
                            = new ImageNormalizer(imageData,
                                    (Boolean) extraSettings[3],
                                    (Object[][]) extraSettings[0], frameIndex,
                                    normalizationMethod,
                                    neutralizeBackground, false,
                                    null, null, 0,
                                    0, 0D
                            );

                    // The normalizer's returned array becomes imageData before hole fixing.
                    IntegrationController.normalizerExecutor.submit(normalizeObject);

                    // Wait for the normalizer.
                    while (!normalizeObject.isDone()) {
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException iex) {
                            normalizeObject.cancel(true);
                            normalizeObject = null;
                            return null;
                        }
                        // Generate progress share to
                        setProgress((int) (normalizeObject.getProgress() * 0.04 + 83.0));
                    }

                    try {
                        imageData = (Object[]) normalizeObject.get();
                    } catch (InterruptedException iex) {
                        cancel(true);
                    } catch (ExecutionException eex) {
                        WorkerErrorDialog.showWorkerError(eex, new String("ImageNormalizer"));
                        cancel(true);
                    } catch (CancellationException cex) {
                        cancel(true);
                    }

                    normalizeObject = null;

                    // No go ahead
                    if (isCancelled()) {
                        return null;
                    }
                } else {
                    if (((extraSettings == null) & (neutralizeBackground))) {
                        BackgroundNeutralizer correct = new BackgroundNeutralizer(imageData);

                        IntegrationController.backgroundNeutralizerExecutor.submit(correct);

                        // Ask for finish of neutralizing, when not terminated or change of workState (e. g. cancel).
                        while (!correct.isDone()) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException interruptedException) {
                            }

                            // No go ahead
                            if (isCancelled()) {
                                correct.cancel(true);
                                correct = null;
                                return null;
                            }
                            setProgress((int) (83 + (0.04 * correct.getProgress())));
                        }

                        try {
                            imageData = (Object[]) correct.get();
                        } catch (InterruptedException iex) {
                            cancel(true);
                        } catch (ExecutionException eex) {
                            WorkerErrorDialog.showWorkerError(eex, new String("BackgroundNeutralizerWorker"));
                            cancel(true);
                        } catch (CancellationException cex) {
                            cancel(true);
                        }
                        correct = null;

                        // No go ahead
                        if (isCancelled()) {
                            return null;
                        }
                    }
                }
                // No go ahead
                if (isCancelled()) {
                    return null;
                }

                setProgress(87);

                CFAHoleFixer holeFixer
                        = new CFAHoleFixer(bayerSet, (BufferedImage) imageData[1], cfaChannelCount);

                // Hole fixing for 64-bit float data in the 87-to-90 range.
                IntegrationController.cfaHoleFixerExecutor.submit(holeFixer);

                // Ask for finish of hole-fixxing, when not terminated.
                while (!holeFixer.isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException interruptedException) {
                        holeFixer.cancel(true);
                        holeFixer = null;
                        return null;
                    }

                    setProgress((int) (87 + (0.03 * holeFixer.getProgress())));
                }

                try {
                    imageData[1] = holeFixer.get();
                } catch (InterruptedException iex) {
                    cancel(true);
                } catch (ExecutionException eex) {
                    WorkerErrorDialog.showWorkerError(eex, new String("CFAHoleFixxer"));
                    cancel(true);
                } catch (CancellationException cex) {
                    cancel(true);
                }
                holeFixer = null;

                // No go ahead
                if (isCancelled()) {
                    return null;
                }

                setProgress(90);

                // CfaImageCreator produces the final slot-1 image for -64 data.
                CfaImageCreator cfaWorker = new CfaImageCreator((BufferedImage) imageData[1]);

                IntegrationController.cfaImageCreatorExecutor.submit(cfaWorker);

                while (!cfaWorker.isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException interruptedException) {
                        cfaWorker.cancel(true);
                        cfaWorker = null;
                        return null;
                    }

                    // p = 100 gives 98.
                    setProgress((int) (90 + (0.08 * cfaWorker.getProgress())));
                }
                try {
                    imageData[1] = cfaWorker.get();
                } catch (InterruptedException iex) {
                    cancel(true);
                } catch (ExecutionException eex) {
                    WorkerErrorDialog.showWorkerError(eex, new String("CFAImageCreator"));
                    cancel(true);
                } catch (CancellationException cex) {
                    cancel(true);
                }
                cfaWorker = null;

                // No go ahead
                if (isCancelled()) {
                    return null;
                }

            }
        }
        // Slot 16 keeps the source file with the result. It is written only when the method
        // completes, since each cancel has returned null before this point.
        imageData[16] = frameFile;
        setProgress(100);
        // The returned array may be one that a worker returned in place of the array this method
        // started with.
        return imageData;
    }

    /**
     * Limits a count read from the header to the number of cards the header holds.
     */
    private static int boundedCount(int count, Header header) {
        // Clamps the count between 0 and the header's card count. FILTNUM 5 in a 120-card header
        // stays 5, 500 becomes 120 and -2 becomes 0, which keeps the array allocated from it no
        // larger than the card count.
        return Math.max(0, Math.min(count, header.getNumberOfCards()));
    }

    /**
     *
     *
     * @return object in own worker-thread.
     */
    @Override
    public Object doInBackground() {
        // Runs the whole load on the worker thread; the slot array, or null after a cancel, is the
        // worker's result.
        return prepareResult();
    } // end doInBackground

}
