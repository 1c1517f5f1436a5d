/*
 * Reads one FITS file into the inherited imageData slot array. It parses every HDU with a lenient
 * reader and falls back to the first HDU alone when a full read fails. It then sorts the HDUs into
 * plain and tile-compressed images, decides between a single image and three matching planes,
 * copies header keywords and statistics into fixed slots, and converts the pixels through
 * FitsConverterWorker. Each heavy step after that runs as its own task on an IntegrationController
 * executor, while this worker polls it every millisecond, forwards its progress and watches for
 * cancellation. Stages that return an array replace imageData, so each later stage sees the newest
 * one. The debayer flag picks one of two stage orders, and a failure anywhere becomes a
 * cancel(true) that the next isCancelled check turns into a null result.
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
 * Background task that reads one FITS file into the shared imageData slots. It then
 * optionally calibrates, scales channels, debayers, normalizes and registers the image, and
 * returns the slots, or null once cancelled.
 */
final class FitsImageWorker extends ImageLoaderTask {
  /**
   * Whether the frame goes down the mosaic pipeline. It is seeded from forceCfa at the start of
   * prepareResult, switched on by a known layout in slot 22, and switched off by the single-cube,
   * STACK, INTEGRAT and calibration-frame rules before the pipeline is chosen.
   */
  private boolean debayer;
  /**
   * 2^8 - 1 = 255, written to slot 23 as the value ceiling of a debayered 8-bit frame. Math.pow is
   * exact for powers of two, so the cast loses nothing.
   */
  private static final short EIGHT_BIT_MAX = (short) (Math.pow(2, 8) - 1);
  /**
   * 2^16 - 1 = 65535, the slot 23 ceiling for 16-bit frames. It is larger than a short can hold
   * (32767), hence int.
   */
  private static final int SIXTEEN_BIT_MAX = (int) (Math.pow(2, 16) - 1);
  /**
   * 2^32 - 1 = 4294967295, the slot 23 ceiling for 32-bit integer frames. It is larger than int's
   * 2147483647, so it has to be a long.
   */
  private static final long THIRTY_TWO_BIT_MAX = (long) (Math.pow(2, 32) - 1);

  /**
   * Keeps no state of its own: every argument goes, in the same order, to ImageLoaderTask, whose
   * inherited fields prepareResult reads. Several neighbouring parameters share a type, such as
   * the kappa doubles and the file and name pairs, so a swapped argument still compiles and
   * changes behaviour silently.
   */
  public FitsImageWorker(File frameFile, double redBalance, double greenBalance, double blueBalance,
                         boolean cameraWhiteBalance, String demosaicAlgorithm, String selectedBayerPattern, boolean forceCfa,
                         boolean normalize, boolean useDark, File darkFile, String darkName,
                         boolean useBadPixelMap, File badPixelMapFile, String badPixelMapName, boolean useBias,
                         File biasFile, String biasName, boolean useFlat, File flatFile,
                         String flatName, boolean alignFrame, Object[][][] registrationData,
                         int referenceFrameIndex, Object[] normalizationSettings, String normalizationMethod,
                         String scaleEstimator, boolean neutralizeBackground, boolean drizzleIntegration,
                         boolean bayerDrizzle, double integrationScale, double dropSize, String drizzleKernel,
                         boolean drizzleEnabled, String flatBlurMethod, String compositionMode, String interpolationKernel,
                         String projectionMethod, String compositionSource, boolean useMultiBandBlending, double multiBandBlendingPercent,
                         String frameType, boolean darkScalingEnabled, double[] darkScaleFactors,
                         boolean adaptivePedestal, double[][] projectionMatrix, double[][] inverseProjectionMatrix,
                         boolean coldColumnEnabled, double coldColumnKappa, boolean hotColumnEnabled, double hotColumnKappa,
                         boolean hotPixelEnabled, double hotPixelKappa) {
    super(frameFile, redBalance, greenBalance, blueBalance, cameraWhiteBalance, demosaicAlgorithm, selectedBayerPattern,
        forceCfa, normalize, useDark, darkFile, darkName, useBadPixelMap, badPixelMapFile, badPixelMapName,
        useBias, biasFile, biasName, useFlat, flatFile, flatName,
        alignFrame, registrationData, referenceFrameIndex, normalizationSettings, normalizationMethod,
        scaleEstimator, neutralizeBackground, drizzleIntegration, bayerDrizzle, integrationScale, dropSize, drizzleKernel,
        drizzleEnabled, flatBlurMethod, compositionMode, interpolationKernel, projectionMethod, compositionSource,
        useMultiBandBlending, multiBandBlendingPercent, frameType, darkScalingEnabled, darkScaleFactors,
        adaptivePedestal, projectionMatrix, inverseProjectionMatrix, coldColumnEnabled, coldColumnKappa, hotColumnEnabled,
        hotColumnKappa, hotPixelEnabled, hotPixelKappa);
  }

  /**
   * Runs the whole load on the calling thread and returns imageData, or null once isCancelled
   * reports true. Helper failures are reported through a dialog and cancel(true), and the
   * isCancelled check after each stage turns them into a null result. The order of stages matters,
   * because each one reads slots written by the stages before it.
   */
  @Override
  public Object[] prepareResult() {
    // Returns before the file is opened when the task was cancelled first.
    if (isCancelled()) {
      return null;
    }
    imageData[2] = 1;
    // forceCfa only seeds the flag. It also causes slot 22 to be rewritten to "yes" further down,
    // and the header rules after that can still clear the flag.
    debayer = forceCfa;
    BasicHDU[] fitsImageHDU = null;
    Fits fitsImage = null;
    JTextArea jtaError;
    if (isCancelled()) {
      return null;
    }
    // These FitsFactory and Header switches are static, so they stay in effect for every later
    // FITS read in the process, not just this one. They let the parser accept repairable header
    // faults and trailing bytes after the last HDU, and they silence header parse warnings.
    FitsFactory.setAllowHeaderRepairs(true);
    FitsFactory.setAllowTerminalJunk(true);
    Header.setParserWarningsEnabled(false);
    try {
      // 1048576 bytes gives a 1 MiB read buffer. read() returns every HDU of the file in one
      // array.
      InputStream loadImageStream = new BufferedInputStream(new FileInputStream(frameFile), 1048576);
      fitsImage = new Fits(loadImageStream);
      fitsImageHDU = fitsImage.read();
      // The Fits object and the stream are closed and released as soon as the HDU array is in
      // hand, because later steps work only from the HDU objects.
      fitsImage.close();
      fitsImage = null;
      loadImageStream.close();
      loadImageStream = null;
    } catch (PaddingException pe) {
      // A PaddingException means the last HDU ended before its padding. The partly read HDU it
      // carries is appended to the same Fits object, and read() is called again to rebuild the
      // array with it included. A FitsException at that point is shown for frameFile and cancels
      // the task.
      try {
        fitsImage.addHDU(pe.getTruncatedHDU());
        fitsImageHDU = fitsImage.read();
      } catch (FitsException fe) {
        FitsErrorHandler.showFitsLoadError(fe, frameFile);
        this.cancel(true);
      }
    } catch (FitsException fe) {
      // When the full read fails, the file is opened a second time and only its first HDU is read,
      // so a file with an unreadable later extension still yields a one-element array. If even
      // that fails, the FITS or I/O error is shown and the task cancels.
      try {
        InputStream loadImageStream = new BufferedInputStream(new FileInputStream(frameFile), 1048576);
        Fits fitsImage1 = new Fits(loadImageStream);
        fitsImageHDU = new BasicHDU[1];
        fitsImageHDU[0] = fitsImage1.readHDU();
        fitsImage1.close();
        fitsImage1 = null;
        loadImageStream.close();
        loadImageStream = null;
      } catch (FitsException fe1) {
        FitsErrorHandler.showFitsLoadError(fe1, frameFile);
        this.cancel(true);
      } catch (IOException ioe1) {
        IoErrorHandler.showIoLoadError(ioe1, frameFile);
        this.cancel(true);
      }
    } catch (IOException ioe) {
      // A missing or unreadable file ends here: the I/O error dialog names frameFile and the task
      // cancels.
      IoErrorHandler.showIoLoadError(ioe, frameFile);
      this.cancel(true);
    }
    // Each failure path above cancels the task, and fitsImageHDU may be unusable on those paths,
    // so this return must stay ahead of its first use.
    if (isCancelled()) {
      return null;
    }
    // These three arrays run parallel to fitsImageHDU. They hold whether HDU w is tile-compressed,
    // whether it holds image data, and its axis sizes, which are null when the HDU has none.
    boolean[] compressedImg = new boolean[fitsImageHDU.length];
    boolean[] imgHDU = new boolean[fitsImageHDU.length];
    int[][] fitsAxes = new int[fitsImageHDU.length][];
    // Compressed and plain image HDUs are counted separately. The compressed count wins when
    // imagePlaneCount is chosen below.
    int compressedImgCount = 0;
    int imgCount = 0;
    // Stays -1 when no image HDU is found, but that case cancels before the value is read.
    int imagePlaneCount = -1;
    // checkPlaneGeometry requests the size and depth test for three planes. Once needImgMat is
    // true, it forces a single-image load whatever the counts say.
    boolean checkPlaneGeometry = false;
    boolean imageDataFound = false;
    boolean needImgMat = false;
    try {
      // HDUs without axes are skipped. A ZIMAGE card set to true marks a compressed image.
      // Otherwise the primary HDU counts as an image whenever it has axes, and an extension counts
      // only when its XTENSION value contains IMAGE, so table extensions are left out. Example: a
      // 2D primary image plus one IMAGE extension gives imgCount 2 and compressedImgCount 0.
      for (int w = 0; w < fitsImageHDU.length; w++) {
        compressedImg[w] = false;
        fitsAxes[w] = fitsImageHDU[w].getAxes();
        if (fitsAxes[w] != null) {
          if (fitsImageHDU[w].getHeader().containsKey("ZIMAGE")) {
            compressedImg[w] = fitsImageHDU[w].getHeader().getBooleanValue("ZIMAGE");
            if (compressedImg[w]) {
              compressedImgCount++;
              imgHDU[w] = true;
              imageDataFound = true;
            }
          }
          if (!compressedImg[w]) {
            if (w != 0) {
              // Every FITS extension header begins with XTENSION, so the value is present here. A
              // value such as BINTABLE fails the contains test.
              if (fitsImageHDU[w].getHeader().getStringValue("XTENSION").contains("IMAGE")) {
                imgCount++;
                imgHDU[w] = true;
                imageDataFound = true;
              }
            } else {
              imgCount++;
              imgHDU[w] = true;
              imageDataFound = true;
            }
          }
        }
      }
    } catch (FitsException fe) {
      // A header that cannot be read partway through the loop reports the FITS error for frameFile
      // and cancels the task.
      FitsErrorHandler.showFitsLoadError(fe, frameFile);
      this.cancel(true);
    }
    // With no image HDU at all, a warning built in a JTextArea is shown for frameFile and the task
    // cancels. The isCancelled check just below then ends the load.
    if (imageDataFound == false) {
      jtaError = new JTextArea();
      jtaError.append(System.lineSeparator() + "This Fits file doesn't seem to have an imageHDU" + System.lineSeparator());
      jtaError.append("or is locked by another process" + System.lineSeparator());
      new WarningDialog().showFileWarning(jtaError, frameFile);
      jtaError = null;
      this.cancel(true);
    }
    if (isCancelled()) {
      return null;
    }
    // The single | evaluates both counts, so a match on either count picks the branch. Exactly
    // three image HDUs may be the planes of one colour image, but only when every HDU that has
    // axes is two-dimensional. A primary and two extensions, all with NAXIS=2, go on to the
    // geometry test; if the primary has NAXIS=3 instead, a single-image load is forced.
    if ((compressedImgCount == 3 | imgCount == 3)) {
      boolean fits3DColor = true;
      for (int w = 0; w < fitsAxes.length; w++) {
        if (fitsAxes[w] != null) {
          if (fitsAxes[w].length != 2) {
            fits3DColor = false;
          }
        }
      }
      if (fits3DColor == true) {
        checkPlaneGeometry = true;
      } else {
        checkPlaneGeometry = false;
        needImgMat = true;
      }
    } else if ((compressedImgCount > 3 | imgCount > 3)) {
      // More than three image HDUs, one, or two all lead to a single-image load. With five IMAGE
      // extensions, only the first image HDU is converted.
      needImgMat = true;
    } else if ((compressedImgCount == 1 | imgCount == 1)) {
      needImgMat = true;
    } else if ((compressedImgCount == 2 | imgCount == 2)) {
      needImgMat = true;
    }
    // When both kinds are present, the compressed count is used. For example, one compressed and
    // three plain image HDUs give a plane count of 1.
    if (compressedImgCount > 0) {
      imagePlaneCount = compressedImgCount;
    } else if (imgCount > 0) {
      imagePlaneCount = imgCount;
    }
    // three 2D planes only combine into one color image when size and depth match
    if (checkPlaneGeometry == true) {
      // The first image HDU sets the reference width, height and depth. Compressed HDUs take their
      // depth from ZBITPIX, which under the FITS tile-compression convention holds the pixel
      // BITPIX, while their own BITPIX describes the compressed table.
      int firstWidth = 0;
      int firstHeight = 0;
      int firstBitpix = 0;
      boolean imageDataSetup = false;
      for (int w = 0; w < fitsImageHDU.length; w++) {
        if (imgHDU[w] != false) {
          if (imageDataSetup == false) {
            firstWidth = fitsImageHDU[w].getHeader().getIntValue("NAXIS1");
            firstHeight = fitsImageHDU[w].getHeader().getIntValue("NAXIS2");
            if (compressedImg[w] == false) {
              firstBitpix = fitsImageHDU[w].getHeader().getIntValue("BITPIX", 0);
            } else {
              firstBitpix = fitsImageHDU[w].getHeader().getIntValue("ZBITPIX", 0);
            }
            imageDataSetup = true;
          } else {
            int planeWidth = fitsImageHDU[w].getHeader().getIntValue("NAXIS1");
            int planeHeight = fitsImageHDU[w].getHeader().getIntValue("NAXIS2");
            int planeBitpix = 0;
            if (compressedImg[w] == false) {
              planeBitpix = fitsImageHDU[w].getHeader().getIntValue("BITPIX", 0);
            } else {
              planeBitpix = fitsImageHDU[w].getHeader().getIntValue("ZBITPIX", 0);
            }
            // Any difference from the first plane in width, height or depth sends the load back to
            // a single image. For example, a 4000x3000 plane at 16 bits next to one at -32 fails,
            // because the three planes are merged element by element later.
            if (planeWidth != firstWidth | planeHeight != firstHeight | planeBitpix != firstBitpix) {
              boolean planesMatch = false;
              needImgMat = true;
            }
          }
        }
      }
    }
    // needImgMat overrides the counted value, so a rejected plane set still loads its first image
    // HDU.
    if (needImgMat == true) {
      imagePlaneCount = 1;
    }
    // Slot 0 starts with the HDU count and then gets one line per header card of every HDU,
    // prefixed with "HDU" plus the 1-based HDU number and " - ".
    imageData[0] = "FITS HDUs: " + fitsImageHDU.length;
    for (int w = 0; w < fitsImageHDU.length; w++) {
      Cursor hduIter = fitsImageHDU[w].getHeader().iterator();
      int hduNumber = w + 1;
      while (hduIter.hasNext()) {
        if (isCancelled()) {
          return null;
        } else {
          // Cancellation is checked once per card, because the string is rebuilt by concatenation
          // for each card and a long header makes this loop slow.
          imageData[0] = imageData[0] + System.getProperty("line.separator") + "HDU" + hduNumber + " - " + hduIter.next().toString();
        }
      }
    }
    // Defaults for HDUs that are not images: -1 for depth and axis count, and the FITS defaults
    // BSCALE 1 and BZERO 0, so a physical value equals the stored value unless the header says
    // otherwise.
    int[] bitpix = new int[fitsImageHDU.length];
    int[] naxis = new int[fitsImageHDU.length];
    double[] bscale = new double[fitsImageHDU.length];
    double[] bzero = new double[fitsImageHDU.length];
    for (int w = 0; w < fitsImageHDU.length; w++) {
      bitpix[w] = -1;
      naxis[w] = -1;
      bscale[w] = 1.0;
      bzero[w] = 0.0;
    }
    // header ends up holding the header of the last image HDU, and every keyword lookup below
    // (statistics, filters, frame type, flip state) reads that one header. With a primary image
    // plus an IMAGE extension, the extension's keywords are the ones used.
    Header header = null;
    boolean fix32BitBorked = false;
    for (int w = 0; w < fitsImageHDU.length; w++) {
      if (imgHDU[w] == true) {
        header = fitsImageHDU[w].getHeader();
        if (compressedImg[w] == false) {
          bitpix[w] = header.getIntValue("BITPIX", 0);
          naxis[w] = header.getIntValue("NAXIS", 0);
          bscale[w] = header.getDoubleValue("BSCALE", 1.0);
          bzero[w] = header.getDoubleValue("BZERO", 0.0);
        } else {
          // Compressed images keep their real depth and axis count in ZBITPIX and ZNAXIS. BSCALE
          // and BZERO are read from the same header.
          bitpix[w] = header.getIntValue("ZBITPIX", 0);
          naxis[w] = header.getIntValue("ZNAXIS", 0);
          bscale[w] = header.getDoubleValue("BSCALE", 1.0);
          bzero[w] = header.getDoubleValue("BZERO", 0.0);
        }
        // Non-standard depths are rounded up to the next standard integer size, and fix32BitBorked
        // is set: 12 becomes 16, 24 becomes 32 and 48 becomes 64. The standard values 8, 16, 32,
        // 64, -32 and -64 lie outside these open ranges and pass unchanged. The flag later
        // triggers an extra ImageDataConverter pass, which exists only for 16 and 32.
        if (bitpix[w] > 8 && bitpix[w] < 16) {
          bitpix[w] = 16;
          fix32BitBorked = true;
        } else if (bitpix[w] > 16 && bitpix[w] < 32) {
          bitpix[w] = 32;
          fix32BitBorked = true;
        } else if (bitpix[w] > 32 && bitpix[w] < 64) {
          bitpix[w] = 64;
          fix32BitBorked = true;
        }
      }
    }
    if (isCancelled()) {
      return null;
    }
    // Progress 5 marks the end of HDU parsing. The later setProgress values are fixed checkpoints,
    // and each helper's own 0-100 progress is scaled into the gap after its checkpoint.
    this.setProgress(5);
    // A second, separate read of the same file through ImageLoader fills slots 17 to 22 and 45
    // from its getters. Its buffers are cleared straight after, so only those values survive. Slot
    // 22 must come back as a String, because it is cast below. Slots 17 and 18 must hold Double
    // values for the casts passed to calibration.
    ImageLoader imageLoader = new ImageLoader();
    imageLoader.loadImage(frameFile, "FITS image");
    imageData[17] = imageLoader.getWidth();
    imageData[18] = imageLoader.getHeight();
    imageData[19] = imageLoader.getSourceName();
    imageData[20] = imageLoader.getCameraModel();
    imageData[21] = imageLoader.getDimensions();
    imageData[22] = imageLoader.getLensInfo();
    imageData[45] = imageLoader.getColorMode();
    imageLoader.clearData();
    imageLoader = null;
    // Default layout, kept when slot 22 only says "yes" and no explicit pattern is selected.
    String bayerPattern = "RGGB";
    this.setProgress(11);
    if (isCancelled()) {
      return null;
    }
    // forceCfa writes "yes" into slot 22 so that the block below treats the frame as a mosaic.
    // This also changes the metadata value returned in the array.
    if (debayer == true) {
      imageData[22] = "yes";
    }
    boolean xTransPattern = false;
    // A known layout in slot 22 switches debayering on and records the pattern. The three
    // 16-letter layouts also set xTransPattern, which picks the other border table and is passed
    // to the demosaic task. Any other string leaves debayer at its forceCfa value, and a null slot
    // 22 would throw on equals.
    String bayerInfo = (String) imageData[22];
    if (bayerInfo.equals("yes")) {
      debayer = true;
    } else if (bayerInfo.equals("RGGB")) {
      debayer = true;
      bayerPattern = "RGGB";
    } else if (bayerInfo.equals("GBRG")) {
      debayer = true;
      bayerPattern = "GBRG";
    } else if (bayerInfo.equals("BGGR")) {
      debayer = true;
      bayerPattern = "BGGR";
    } else if (bayerInfo.equals("GRBG")) {
      debayer = true;
      bayerPattern = "GRBG";
    } else if (bayerInfo.equals("RBGGGGBRGGGGRBGG")) {
      debayer = true;
      bayerPattern = "RBGGGGBRGGGGRBGG";
      xTransPattern = true;
    } else if (bayerInfo.equals("GBRGGBGRBGGRGBRG")) {
      debayer = true;
      bayerPattern = "GBRGGBGRBGGRGBRG";
      xTransPattern = true;
    } else if (bayerInfo.equals("GGGGBRGGGGRBGGGG")) {
      debayer = true;
      bayerPattern = "GGGGBRGGGGRBGGGG";
      xTransPattern = true;
    }
    this.setProgress(13);
    if (isCancelled()) {
      return null;
    }
    // An explicit selection that matches one of the seven known layouts replaces the layout read
    // from the file; any other selection keeps the file's layout. This only picks the pattern,
    // because the decision to debayer was made above.
    if (selectedBayerPattern.equals("RGGB")) {
      bayerPattern = "RGGB";
    } else if (selectedBayerPattern.equals("GBRG")) {
      bayerPattern = "GBRG";
    } else if (selectedBayerPattern.equals("BGGR")) {
      bayerPattern = "BGGR";
    } else if (selectedBayerPattern.equals("GRBG")) {
      bayerPattern = "GRBG";
    } else if (selectedBayerPattern.equals("RBGGGGBRGGGGRBGG")) {
      bayerPattern = "RBGGGGBRGGGGRBGG";
      xTransPattern = true;
    } else if (selectedBayerPattern.equals("GBRGGBGRBGGRGBRG")) {
      bayerPattern = "GBRGGBGRBGGRGBRG";
      xTransPattern = true;
    } else if (selectedBayerPattern.equals("GGGGBRGGGGRBGGGG")) {
      bayerPattern = "GGGGBRGGGGRBGGGG";
      xTransPattern = true;
    }
    // When exactly one image HDU exists (by either count) and any HDU with axes is not
    // two-dimensional, debayering is turned off. A NAXIS=3 cube is therefore never sent down the
    // mosaic branches.
    if ((compressedImgCount == 1 | imgCount == 1)) {
      for (int w = 0; w < fitsAxes.length; w++) {
        if (fitsAxes[w] != null) {
          if (fitsAxes[w].length != 2) {
            debayer = false;
          }
        }
      }
    }
    this.setProgress(15);
    if (isCancelled()) {
      return null;
    }
    // Slots 48 and 49 start at 0.0, and slot 48 takes AD-PED when that value is non-zero. In this
    // block and those below, a missing numeric keyword reads as 0 from getDoubleValue. A zero test
    // therefore stands for "absent", and a keyword set to exactly 0 is treated the same way.
    imageData[48] = 0.0;
    imageData[49] = 0.0;
    if (header.getDoubleValue("AD-PED") != 0) {
      imageData[48] = header.getDoubleValue("AD-PED");
    }
    // FILTNUM must lie between 1 and the number of header cards, which stops a bogus large value
    // from allocating a huge array; FILTNUM 3 in a 120-card header gives a 3-element array. Names
    // come from FILT-1 to FILT-n. Only when none of those exists does the code fall back to
    // FILTER-n keys. Entries that are never filled stay null.
    if (header.getIntValue("FILTNUM") > 0 && header.getIntValue("FILTNUM") <= header.getNumberOfCards()) {
      int filterCount = header.getIntValue("FILTNUM");
      String[] filterNames = new String[filterCount];
      boolean fitsFilterSet = false;
      for (int w = 0; w < filterCount; w++) {
        if (header.getStringValue("FILT-" + (w + 1)) != null) {
          filterNames[w] = header.getStringValue("FILT-" + (w + 1));
          fitsFilterSet = true;
        }
      }
      if (fitsFilterSet == false) {
        // The fallback reads at most nine FILTER-n keys, and fewer when FILTNUM is smaller.
        for (int index = 0; index < 9 && index < filterNames.length; index++) {
          if (header.getStringValue("FILTER-" + (index + 1)) != null) {
            filterNames[index] = header.getStringValue("FILTER-" + (index + 1));
          }
        }
      }
      imageData[43] = filterNames;
      filterNames = null;
    }
    // Session names follow the same rule as filters, with SESS-n keys and a fallback of at most
    // nine SESSIO-n keys, and end up in slot 44.
    if (header.getIntValue("SESSNUM") > 0 && header.getIntValue("SESSNUM") <= header.getNumberOfCards()) {
      int sessionCount = header.getIntValue("SESSNUM");
      String[] sessionNames = new String[sessionCount];
      boolean fitsSessionSet = false;
      for (int i = 0; i < sessionCount; i++) {
        if (header.getStringValue("SESS-" + (i + 1)) != null) {
          sessionNames[i] = header.getStringValue("SESS-" + (i + 1));
          fitsSessionSet = true;
        }
      }
      if (fitsSessionSet == false) {
        for (int index = 0; index < 9 && index < sessionNames.length; index++) {
          if (header.getStringValue("SESSIO-" + (index + 1)) != null) {
            sessionNames[index] = header.getStringValue("SESSIO-" + (index + 1));
          }
        }
      }
      imageData[44] = sessionNames;
      sessionNames = null;
    }
    // Blocks that write the same slot run in order, and each one overwrites the last. CALIB-1
    // (three values) therefore wins over CALIB (one value) whenever both are present, and the same
    // precedence holds for every statistic below.
    if (header.getDoubleValue("CALIB") != 0) {
      double[] calibrationValues = new double[1];
      calibrationValues[0] = header.getDoubleValue("CALIB");
      imageData[5] = calibrationValues;
      calibrationValues = null;
    }
    // Only CALIB-1 is tested, so CALIB-2 and CALIB-3 are stored even when they read as zero.
    if (header.getDoubleValue("CALIB-1") != 0) {
      double[] calibrationValues = new double[3];
      calibrationValues[0] = header.getDoubleValue("CALIB-1");
      calibrationValues[1] = header.getDoubleValue("CALIB-2");
      calibrationValues[2] = header.getDoubleValue("CALIB-3");
      imageData[5] = calibrationValues;
      calibrationValues = null;
    }
    this.setProgress(17);
    if (isCancelled()) {
      return null;
    }
    // Slot 6 gets one value from LOK, or four from LOK-1, LOK-2, LOK-3 and LOK-L, with the fourth
    // read from the L key rather than a fourth number.
    if (header.getDoubleValue("LOK") != 0) {
      double[] lokValues = new double[1];
      lokValues[0] = header.getDoubleValue("LOK");
      imageData[6] = lokValues;
      lokValues = null;
    }
    if (header.getDoubleValue("LOK-1") != 0) {
      double[] lokValues = new double[4];
      lokValues[0] = header.getDoubleValue("LOK-1");
      lokValues[1] = header.getDoubleValue("LOK-2");
      lokValues[2] = header.getDoubleValue("LOK-3");
      lokValues[3] = header.getDoubleValue("LOK-L");
      imageData[6] = lokValues;
      lokValues = null;
    }
    // Three background values for slot 30, stored only when CBG-1 is non-zero.
    if (header.getDoubleValue("CBG-1") != 0) {
      double[] backgroundValues = new double[3];
      backgroundValues[0] = header.getDoubleValue("CBG-1");
      backgroundValues[1] = header.getDoubleValue("CBG-2");
      backgroundValues[2] = header.getDoubleValue("CBG-3");
      imageData[30] = backgroundValues;
      backgroundValues = null;
    }
    this.setProgress(19);
    if (isCancelled()) {
      return null;
    }
    // NOISE feeds slot 7 here and slot 41 again further down. The per-channel forms differ:
    // NOISE-1 to NOISE-3 plus NOISE-L here, and NOISE-R, G and B there.
    if (header.getDoubleValue("NOISE") != 0) {
      double[] noiseValues = new double[1];
      noiseValues[0] = header.getDoubleValue("NOISE");
      imageData[7] = noiseValues;
      noiseValues = null;
    }
    if (header.getDoubleValue("NOISE-1") != 0) {
      double[] noiseValues = new double[4];
      noiseValues[0] = header.getDoubleValue("NOISE-1");
      noiseValues[1] = header.getDoubleValue("NOISE-2");
      noiseValues[2] = header.getDoubleValue("NOISE-3");
      noiseValues[3] = header.getDoubleValue("NOISE-L");
      imageData[7] = noiseValues;
      noiseValues = null;
    }
    this.setProgress(21);
    if (isCancelled()) {
      return null;
    }
    // Slot 8 takes SNR in the same single-value and four-value forms, with SNR-L as the fourth
    // entry.
    if (header.getDoubleValue("SNR") != 0) {
      double[] snrValues = new double[1];
      snrValues[0] = header.getDoubleValue("SNR");
      imageData[8] = snrValues;
      snrValues = null;
    }
    if (header.getDoubleValue("SNR-1") != 0) {
      double[] snrValues = new double[4];
      snrValues[0] = header.getDoubleValue("SNR-1");
      snrValues[1] = header.getDoubleValue("SNR-2");
      snrValues[2] = header.getDoubleValue("SNR-3");
      snrValues[3] = header.getDoubleValue("SNR-L");
      imageData[8] = snrValues;
      snrValues = null;
    }
    this.setProgress(23);
    if (isCancelled()) {
      return null;
    }
    // Slot 9 takes SCALE in the same two forms, the four-value one ending with SCALE-L.
    if (header.getDoubleValue("SCALE") != 0) {
      double[] scaleValues = new double[1];
      scaleValues[0] = header.getDoubleValue("SCALE");
      imageData[9] = scaleValues;
      scaleValues = null;
    }
    if (header.getDoubleValue("SCALE-1") != 0) {
      double[] scaleValues = new double[4];
      scaleValues[0] = header.getDoubleValue("SCALE-1");
      scaleValues[1] = header.getDoubleValue("SCALE-2");
      scaleValues[2] = header.getDoubleValue("SCALE-3");
      scaleValues[3] = header.getDoubleValue("SCALE-L");
      imageData[9] = scaleValues;
      scaleValues = null;
    }
    // Slot 38 goes through six candidate forms in order, each overwriting the one before: MEAN,
    // then three values keyed on MEAN-G, then four keyed on MEAN-G1, then the same three forms
    // read as text. A four-value header beats a three-value one, and a text card beats a numeric
    // one.
    if (header.getDoubleValue("MEAN") != 0) {
      double[] meanValues = new double[1];
      meanValues[0] = header.getDoubleValue("MEAN");
      imageData[38] = meanValues;
      meanValues = null;
    }
    // Three-value form in R, G, B order. It is selected by MEAN-G, but it also reads MEAN-R and
    // MEAN-B.
    if (header.getDoubleValue("MEAN-G") != 0) {
      double[] meanValues = new double[3];
      meanValues[0] = header.getDoubleValue("MEAN-R");
      meanValues[1] = header.getDoubleValue("MEAN-G");
      meanValues[2] = header.getDoubleValue("MEAN-B");
      imageData[38] = meanValues;
      meanValues = null;
    }
    // Four-value form in R, G1, G2, B order, with a separate entry for each green site.
    if (header.getDoubleValue("MEAN-G1") != 0) {
      double[] meanValues = new double[4];
      meanValues[0] = header.getDoubleValue("MEAN-R");
      meanValues[1] = header.getDoubleValue("MEAN-G1");
      meanValues[2] = header.getDoubleValue("MEAN-G2");
      meanValues[3] = header.getDoubleValue("MEAN-B");
      imageData[38] = meanValues;
      meanValues = null;
    }
    // Text parsing replaces every comma with a dot so that decimal-comma values work: "0,0125"
    // becomes 0.0125. This single-value form is the only text parse in the method that is guarded
    // against NumberFormatException.
    if (header.getStringValue("MEAN") != null) {
      double[] meanValues = new double[1];
      try {
        meanValues[0] = Double.valueOf(header.getStringValue("MEAN").replaceAll(",", "."));
        imageData[38] = meanValues;
      } catch (NumberFormatException nfe) {
        // Non-numeric text keeps the value read above.
      }
      meanValues = null;
    }
    // This parse has no guard. Once MEAN-G is present as text, MEAN-R, MEAN-G and MEAN-B must all
    // be present and numeric, because a null string or an unparsable number throws out of
    // prepareResult.
    if (header.getStringValue("MEAN-G") != null) {
      double[] meanValues = new double[3];
      meanValues[0] = Double.valueOf(header.getStringValue("MEAN-R").replaceAll(",", "."));
      meanValues[1] = Double.valueOf(header.getStringValue("MEAN-G").replaceAll(",", "."));
      meanValues[2] = Double.valueOf(header.getStringValue("MEAN-B").replaceAll(",", "."));
      imageData[38] = meanValues;
      meanValues = null;
    }
    // The four-value text form likewise needs MEAN-R, MEAN-G1, MEAN-G2 and MEAN-B all present as
    // numbers.
    if (header.getStringValue("MEAN-G1") != null) {
      double[] meanValues = new double[4];
      meanValues[0] = Double.valueOf(header.getStringValue("MEAN-R").replaceAll(",", "."));
      meanValues[1] = Double.valueOf(header.getStringValue("MEAN-G1").replaceAll(",", "."));
      meanValues[2] = Double.valueOf(header.getStringValue("MEAN-G2").replaceAll(",", "."));
      meanValues[3] = Double.valueOf(header.getStringValue("MEAN-B").replaceAll(",", "."));
      imageData[38] = meanValues;
      meanValues = null;
    }
    // Medians go to slot 39 with the same six-form precedence as the means.
    if (header.getDoubleValue("MED") != 0) {
      double[] medianValues = new double[1];
      medianValues[0] = header.getDoubleValue("MED");
      imageData[39] = medianValues;
      medianValues = null;
    }
    if (header.getDoubleValue("MED-G") != 0) {
      double[] medianValues = new double[3];
      medianValues[0] = header.getDoubleValue("MED-R");
      medianValues[1] = header.getDoubleValue("MED-G");
      medianValues[2] = header.getDoubleValue("MED-B");
      imageData[39] = medianValues;
      medianValues = null;
    }
    if (header.getDoubleValue("MED-G1") != 0) {
      double[] medianValues = new double[4];
      medianValues[0] = header.getDoubleValue("MED-R");
      medianValues[1] = header.getDoubleValue("MED-G1");
      medianValues[2] = header.getDoubleValue("MED-G2");
      medianValues[3] = header.getDoubleValue("MED-B");
      imageData[39] = medianValues;
      medianValues = null;
    }
    // MED text must be numeric, because there is no NumberFormatException guard here. Decimal
    // commas are accepted through the same replacement.
    if (header.getStringValue("MED") != null) {
      double[] medianValues = new double[1];
      medianValues[0] = Double.valueOf(header.getStringValue("MED").replaceAll(",", "."));
      imageData[39] = medianValues;
      medianValues = null;
    }
    if (header.getStringValue("MED-G") != null) {
      double[] medianValues = new double[3];
      medianValues[0] = Double.valueOf(header.getStringValue("MED-R").replaceAll(",", "."));
      medianValues[1] = Double.valueOf(header.getStringValue("MED-G").replaceAll(",", "."));
      medianValues[2] = Double.valueOf(header.getStringValue("MED-B").replaceAll(",", "."));
      imageData[39] = medianValues;
      medianValues = null;
    }
    if (header.getStringValue("MED-G1") != null) {
      double[] medianValues = new double[4];
      medianValues[0] = Double.valueOf(header.getStringValue("MED-R").replaceAll(",", "."));
      medianValues[1] = Double.valueOf(header.getStringValue("MED-G1").replaceAll(",", "."));
      medianValues[2] = Double.valueOf(header.getStringValue("MED-G2").replaceAll(",", "."));
      medianValues[3] = Double.valueOf(header.getStringValue("MED-B").replaceAll(",", "."));
      imageData[39] = medianValues;
      medianValues = null;
    }
    // Standard deviations go to slot 40 with the same precedence.
    if (header.getDoubleValue("SIGMA") != 0) {
      double[] sigmaValues = new double[1];
      sigmaValues[0] = header.getDoubleValue("SIGMA");
      imageData[40] = sigmaValues;
      sigmaValues = null;
    }
    if (header.getDoubleValue("SIGMA-G") != 0) {
      double[] sigmaValues = new double[3];
      sigmaValues[0] = header.getDoubleValue("SIGMA-R");
      sigmaValues[1] = header.getDoubleValue("SIGMA-G");
      sigmaValues[2] = header.getDoubleValue("SIGMA-B");
      imageData[40] = sigmaValues;
      sigmaValues = null;
    }
    if (header.getDoubleValue("SIGMA-G1") != 0) {
      double[] sigmaValues = new double[4];
      sigmaValues[0] = header.getDoubleValue("SIGMA-R");
      sigmaValues[1] = header.getDoubleValue("SIGMA-G1");
      sigmaValues[2] = header.getDoubleValue("SIGMA-G2");
      sigmaValues[3] = header.getDoubleValue("SIGMA-B");
      imageData[40] = sigmaValues;
      sigmaValues = null;
    }
    // All SIGMA text forms are parsed without a guard, so each key they touch must hold numeric
    // text.
    if (header.getStringValue("SIGMA") != null) {
      double[] sigmaValues = new double[1];
      sigmaValues[0] = Double.valueOf(header.getStringValue("SIGMA").replaceAll(",", "."));
      imageData[40] = sigmaValues;
      sigmaValues = null;
    }
    if (header.getStringValue("SIGMA-G") != null) {
      double[] sigmaValues = new double[3];
      sigmaValues[0] = Double.valueOf(header.getStringValue("SIGMA-R").replaceAll(",", "."));
      sigmaValues[1] = Double.valueOf(header.getStringValue("SIGMA-G").replaceAll(",", "."));
      sigmaValues[2] = Double.valueOf(header.getStringValue("SIGMA-B").replaceAll(",", "."));
      imageData[40] = sigmaValues;
      sigmaValues = null;
    }
    if (header.getStringValue("SIGMA-G1") != null) {
      double[] sigmaValues = new double[4];
      sigmaValues[0] = Double.valueOf(header.getStringValue("SIGMA-R").replaceAll(",", "."));
      sigmaValues[1] = Double.valueOf(header.getStringValue("SIGMA-G1").replaceAll(",", "."));
      sigmaValues[2] = Double.valueOf(header.getStringValue("SIGMA-G2").replaceAll(",", "."));
      sigmaValues[3] = Double.valueOf(header.getStringValue("SIGMA-B").replaceAll(",", "."));
      imageData[40] = sigmaValues;
      sigmaValues = null;
    }
    // Slot 41 repeats the noise reading with the R/G/B naming, so a single NOISE value lands in
    // both slot 7 and slot 41.
    if (header.getDoubleValue("NOISE") != 0) {
      double[] noiseValues = new double[1];
      noiseValues[0] = header.getDoubleValue("NOISE");
      imageData[41] = noiseValues;
      noiseValues = null;
    }
    if (header.getDoubleValue("NOISE-G") != 0) {
      double[] noiseValues = new double[3];
      noiseValues[0] = header.getDoubleValue("NOISE-R");
      noiseValues[1] = header.getDoubleValue("NOISE-G");
      noiseValues[2] = header.getDoubleValue("NOISE-B");
      imageData[41] = noiseValues;
      noiseValues = null;
    }
    if (header.getDoubleValue("NOISE-G1") != 0) {
      double[] noiseValues = new double[4];
      noiseValues[0] = header.getDoubleValue("NOISE-R");
      noiseValues[1] = header.getDoubleValue("NOISE-G1");
      noiseValues[2] = header.getDoubleValue("NOISE-G2");
      noiseValues[3] = header.getDoubleValue("NOISE-B");
      imageData[41] = noiseValues;
      noiseValues = null;
    }
    // The text forms overwrite the numeric ones for slot 41, in the same order as for the other
    // statistics.
    if (header.getStringValue("NOISE") != null) {
      double[] noiseValues = new double[1];
      noiseValues[0] = Double.valueOf(header.getStringValue("NOISE").replaceAll(",", "."));
      imageData[41] = noiseValues;
      noiseValues = null;
    }
    if (header.getStringValue("NOISE-G") != null) {
      double[] noiseValues = new double[3];
      noiseValues[0] = Double.valueOf(header.getStringValue("NOISE-R").replaceAll(",", "."));
      noiseValues[1] = Double.valueOf(header.getStringValue("NOISE-G").replaceAll(",", "."));
      noiseValues[2] = Double.valueOf(header.getStringValue("NOISE-B").replaceAll(",", "."));
      imageData[41] = noiseValues;
      noiseValues = null;
    }
    if (header.getStringValue("NOISE-G1") != null) {
      double[] noiseValues = new double[4];
      noiseValues[0] = Double.valueOf(header.getStringValue("NOISE-R").replaceAll(",", "."));
      noiseValues[1] = Double.valueOf(header.getStringValue("NOISE-G1").replaceAll(",", "."));
      noiseValues[2] = Double.valueOf(header.getStringValue("NOISE-G2").replaceAll(",", "."));
      noiseValues[3] = Double.valueOf(header.getStringValue("NOISE-B").replaceAll(",", "."));
      imageData[41] = noiseValues;
      noiseValues = null;
    }
    // A CALFRAME value equal to frameTypes[6] marks a calibration frame. Here that only affects
    // the debayer decision further down.
    boolean isCalibrationFrame = false;
    if (header.getStringValue("CALFRAME") != null) {
      if (header.getStringValue("CALFRAME").equals(AstroPixelProcessor.frameTypes[6])) {
        isCalibrationFrame = true;
      }
    }
    // A non-zero NUMFRAME is routed by CALFRAME: frameTypes[9] goes to slot 31, frameTypes[8] or
    // [12] to slot 32, and frameTypes[7] to slot 33. Any other frame type stores nothing.
    if (header.getIntValue("NUMFRAME") != 0) {
      if (header.getStringValue("CALFRAME") != null) {
        if (header.getStringValue("CALFRAME").equals(AstroPixelProcessor.frameTypes[9])) {
          imageData[31] = header.getIntValue("NUMFRAME");
        } else if ((header.getStringValue("CALFRAME").equals(AstroPixelProcessor.frameTypes[8]) | header.getStringValue("CALFRAME").equals(AstroPixelProcessor.frameTypes[12]))) {
          imageData[32] = header.getIntValue("NUMFRAME");
        } else if (header.getStringValue("CALFRAME").equals(AstroPixelProcessor.frameTypes[7])) {
          imageData[33] = header.getIntValue("NUMFRAME");
        }
      }
      // When an INTEGRAT card is present, NUMFRAME is also copied to slot 47, rounded from its
      // double form, so 24.6 becomes 25.
      if (header.getStringValue("INTEGRAT") != null) {
        int frameCount = (int) Math.round(header.getDoubleValue("NUMFRAME"));
        imageData[47] = frameCount;
      }
    }
    // FLIPSTAT is compared after toLowerCase, so "Flip/Mirror" also matches. Slot 46 always ends
    // up holding a Boolean, false when the card is missing or says anything else.
    boolean flipMirror = false;
    if (header.getStringValue("FLIPSTAT") != null) {
      if (header.getStringValue("FLIPSTAT").toLowerCase().equals("flip/mirror")) {
        flipMirror = true;
        imageData[46] = true;
      } else {
        imageData[46] = false;
      }
    } else {
      imageData[46] = false;
    }
    if (isCancelled()) {
      return null;
    }
    this.setProgress(25);
    // Frames whose STACK or INTEGRAT card equals frameTypes[10], and calibration frames, are not
    // debayered here, even when forceCfa or a header layout asked for it.
    if (debayer == true) {
      if (header.getStringValue("STACK") != null) {
        if (header.getStringValue("STACK").equals(AstroPixelProcessor.frameTypes[10])) {
          debayer = false;
        }
      }
      if (header.getStringValue("INTEGRAT") != null) {
        if (header.getStringValue("INTEGRAT").equals(AstroPixelProcessor.frameTypes[10])) {
          debayer = false;
        }
      }
      if (isCalibrationFrame == true) {
        debayer = false;
      }
    }
    if (isCancelled()) {
      return null;
    }
    // fitsBPP records the depth of the converted data and selects the ImageDataConverter mode and
    // the debayer branch below. Only 8, 16, 32, -32 and -64 have a debayer branch.
    int fitsBPP = -1;
    InterruptedException interruptedException;
    CancellationException cancellationException;
    // Single-image load: the first HDU flagged as an image is converted, and the loop then breaks,
    // so later image HDUs are not read.
    if (imagePlaneCount == 1) {
      for (int w = 0; w < fitsImageHDU.length; w++) {
        if (imgHDU[w] == true) {
          Object stackedA = null;
          if (compressedImg[w] == true) {
            // A tile-compressed HDU is decompressed into an ordinary ImageHDU first. If that
            // fails, the task cancels and returns before the null imageHDU is used.
            CompressedImageHDU compressedImageHDU = (CompressedImageHDU) fitsImageHDU[w];
            ImageHDU imageHDU = null;
            try {
              imageHDU = compressedImageHDU.asImageHDU();
            } catch (FitsException fe) {
              FitsErrorHandler.showFitsLoadError(fe, frameFile);
              this.cancel(true);
            }
            if (isCancelled()) {
              return null;
            }
            compressedImageHDU = null;
            stackedA = imageHDU.getKernel();
            imageHDU = null;
          } else {
            stackedA = fitsImageHDU[w].getKernel();
          }
          // FitsConverterWorker receives the raw kernel array together with this HDU's BZERO,
          // BSCALE, axis count and depth, and runs on the shared converter executor. The local
          // kernel reference is dropped straight away.
          fitsBPP = bitpix[w];
          FitsConverterWorker fitsConverter = new FitsConverterWorker(stackedA, bzero[w], bscale[w], naxis[w], bitpix[w], false);
          stackedA = null;
          IntegrationController.fitsConverterExecutor.submit(fitsConverter);
          // Polls once per millisecond and maps the converter's 0-100 progress into 25-65; 50
          // percent shows as 25 + 0.4 * 50 = 45. An interrupted sleep cancels the converter and
          // returns null.
          while (!fitsConverter.isDone()) {
            try {
              Thread.sleep(1);
            } catch (InterruptedException ie) {
              interruptedException = ie;
              fitsConverter.cancel(true);
              return null;
            }
            this.setProgress((int) (25 + 0.4 * fitsConverter.getProgress()));
          }
          try {
            // The converter returns a two-element array: the BufferedImage for slot 1 and a Double
            // for slot 23. A failed get() shows a dialog where one applies and cancels, and the
            // check below turns that into null.
            Object[] imgdata = (Object[]) fitsConverter.get();
            imageData[1] = (BufferedImage) imgdata[0];
            imageData[23] = ((Double) imgdata[1]).doubleValue();
          } catch (InterruptedException ie) {
            interruptedException = ie;
            this.cancel(true);
          } catch (ExecutionException ee) {
            WorkerErrorDialog.showWorkerError(ee, new String("FitsConverter"));
            this.cancel(true);
          } catch (CancellationException ce) {
            cancellationException = ce;
            this.cancel(true);
          }
          fitsConverter = null;
          if (isCancelled()) {
            return null;
          }
          // Slot 3 names the colour mode from the axis count: 2 gives GRAY, 3 gives RGB, and any
          // other value leaves the slot as it was.
          if (naxis[w] == 2) {
            imageData[3] = "GRAY";
          } else if (naxis[w] == 3) {
            imageData[3] = "RGB";
          }
          stackedA = null;
          break;
        }
      }
    } else if (imagePlaneCount == 3) {
      // Three-plane load: the kernels of the image HDUs are collected in file order into
      // stackedB[0] to stackedB[2]. BZERO, BSCALE and depth are overwritten on each pass, so the
      // last plane's values apply to all three. The geometry test compared only size and depth,
      // not the scaling keywords.
      Object[] stackedB = new Object[3];
      int planeIndex = 0;
      double fitsBZero = 0;
      double fitsBScale = 1;
      for (int w = 0; w < fitsImageHDU.length; w++) {
        if (imgHDU[w] == true) {
          fitsBZero = bzero[w];
          fitsBScale = bscale[w];
          fitsBPP = bitpix[w];
          if (compressedImg[w] == true) {
            CompressedImageHDU compressedImageHDU = (CompressedImageHDU) fitsImageHDU[w];
            ImageHDU imageHDU = null;
            try {
              imageHDU = compressedImageHDU.asImageHDU();
            } catch (FitsException fe) {
              FitsErrorHandler.showFitsLoadError(fe, frameFile);
              this.cancel(true);
            }
            if (isCancelled()) {
              return null;
            }
            compressedImageHDU = null;
            stackedB[planeIndex] = imageHDU.getKernel();
            imageHDU = null;
            planeIndex++;
          } else {
            stackedB[planeIndex] = fitsImageHDU[w].getKernel();
            planeIndex++;
          }
        }
      }
      // PlaneArrayFactory merges the three kernels into one array typed by fitsBPP. The converter
      // is told the data has three axes, so it builds a colour image.
      Object planeData = PlaneArrayFactory.createPlanes(fitsBPP, stackedB);
      FitsConverterWorker fitsConverter = new FitsConverterWorker(planeData, fitsBZero, fitsBScale, 3, fitsBPP, false);
      planeData = null;
      IntegrationController.fitsConverterExecutor.submit(fitsConverter);
      while (!fitsConverter.isDone()) {
        try {
          Thread.sleep(1);
        } catch (InterruptedException ie) {
          interruptedException = ie;
          fitsConverter.cancel(true);
          return null;
        }
        // Same 25-65 progress mapping as the single-image path.
        this.setProgress((int) (25 + 0.4 * fitsConverter.getProgress()));
      }
      try {
        Object[] imgdata = (Object[]) fitsConverter.get();
        imageData[1] = (BufferedImage) imgdata[0];
        imageData[23] = ((Double) imgdata[1]).doubleValue();
      } catch (InterruptedException ie) {
        interruptedException = ie;
        this.cancel(true);
      } catch (ExecutionException ee) {
        WorkerErrorDialog.showWorkerError(ee, new String("FitsConverter"));
        this.cancel(true);
      } catch (CancellationException ce) {
        this.cancel(true);
      }
      fitsConverter = null;
      if (isCancelled()) {
        return null;
      }
      // A three-plane load always reports RGB.
      imageData[3] = "RGB";
    }
    // Only depths that were rounded up get this pass: mode 0 when the depth became 16 and mode 1
    // when it became 32. A depth rounded up to 64 has no pass. The converter's result replaces the
    // whole imageData array.
    if (fix32BitBorked == true) {
      if (fitsBPP == 16) {
        ImageDataConverter converter = new ImageDataConverter(imageData, 0, 0.0, false, false);
        IntegrationController.imageConverterExecutor.submit(converter);
        // In this loop an interrupted sleep is only recorded and polling continues. Only this
        // task's own cancellation stops the converter.
        while (!converter.isDone()) {
          try {
            Thread.sleep(1);
          } catch (InterruptedException ie) {
            interruptedException = ie;
          }
          if (isCancelled()) {
            converter.cancel(true);
            converter = null;
            return null;
          }
        }
        try {
          imageData = (Object[]) converter.get();
        } catch (InterruptedException ie) {
          interruptedException = ie;
          this.cancel(true);
        } catch (ExecutionException ee) {
          WorkerErrorDialog.showWorkerError(ee, new String("ImageObjectConverterWorker"));
          this.cancel(true);
        } catch (CancellationException ce) {
          cancellationException = ce;
          this.cancel(true);
        }
        converter = null;
        if (isCancelled()) {
          return null;
        }
      } else if (fitsBPP == 32) {
        // Mode 1 is the 32-bit counterpart of the pass above, with the same polling and error
        // handling.
        ImageDataConverter converter = new ImageDataConverter(imageData, 1, 0.0, false, false);
        IntegrationController.imageConverterExecutor.submit(converter);
        while (!converter.isDone()) {
          try {
            Thread.sleep(1);
          } catch (InterruptedException ie) {
            interruptedException = ie;
          }
          if (isCancelled()) {
            converter.cancel(true);
            converter = null;
            return null;
          }
        }
        try {
          imageData = (Object[]) converter.get();
        } catch (InterruptedException ie) {
          interruptedException = ie;
          this.cancel(true);
        } catch (ExecutionException ee) {
          WorkerErrorDialog.showWorkerError(ee, new String("ImageObjectConverterWorker"));
          this.cancel(true);
        } catch (CancellationException ce) {
          cancellationException = ce;
          this.cancel(true);
        }
        converter = null;
        if (isCancelled()) {
          return null;
        }
      }
    }
    // A FLIPSTAT of flip/mirror rotates slot 1 by 180 degrees before any calibration or
    // debayering, so every later stage works on the turned image.
    if (flipMirror == true) {
      BufferedImage imgFlipRotate180 = ImageOps.rotate180((BufferedImage) imageData[1], true);
      imageData[1] = null;
      imageData[1] = imgFlipRotate180;
      imgFlipRotate180 = null;
    }
    // Non-mosaic pipeline: calibration, channel scaling, then normalization or background
    // neutralization, then optional alignment. Progress runs from 65 to 99.
    if (debayer == false) {
      if (isCancelled()) {
        return null;
      }
      this.setProgress(65);
      // No demosaic border is cropped on this path, so slot 15 holds four zero borders in the same
      // left, right, top, bottom order used on the mosaic path.
      int[] borders = new int[4];
      borders[0] = 0;
      borders[1] = 0;
      borders[2] = 0;
      borders[3] = 0;
      imageData[15] = borders;
      // Calibration runs when any of bias, dark, flat, bad pixel map, or the column and pixel
      // defect filters is enabled. Every flag is evaluated, but only the combined result matters.
      if (useBias | useDark | useFlat | useBadPixelMap | coldColumnEnabled | hotColumnEnabled | hotPixelEnabled) {
        // Slots 18 and 17 are cast to Double, so ImageLoader must have stored boxed Double values
        // there. The task receives imageData itself, and its get() result is not stored.
        CalibrationWorker2 calWrker = new CalibrationWorker2(imageData, biasFile, biasName, darkFile, darkName,
            flatFile, flatName, badPixelMapFile, badPixelMapName, darkScalingEnabled, darkScaleFactors, demosaicAlgorithm,
            (Double) imageData[18], (Double) imageData[17], adaptivePedestal, coldColumnEnabled, coldColumnKappa,
            hotColumnEnabled, hotColumnKappa, hotPixelEnabled, hotPixelKappa, 1.0);
        IntegrationController.calibrationExecutor.submit(calWrker);
        while (!calWrker.isDone()) {
          try {
            Thread.sleep(1);
          } catch (InterruptedException ie) {
            interruptedException = ie;
          }
          if (isCancelled()) {
            calWrker.cancel(true);
            calWrker = null;
            return null;
          }
          // Calibration progress maps into 65-75 as 65 + 0.1 * p, so 40 percent shows as 69.
          this.setProgress((int) (65 + (0.1 * calWrker.getProgress())));
        }
        try {
          calWrker.get();
          // Slot 42 receives the dark scale factors the calibration task settled on, but only when
          // dark scaling is enabled.
          if (darkScalingEnabled == true) {
            imageData[42] = calWrker.getScaleFactors();
          }
        } catch (InterruptedException ie) {
          interruptedException = ie;
          this.cancel(true);
        } catch (ExecutionException ee) {
          WorkerErrorDialog.showWorkerError(ee, new String("LightFrameCalibration"));
          this.cancel(true);
        } catch (CancellationException ce) {
          cancellationException = ce;
          this.cancel(true);
        }
        calWrker = null;
        if (isCancelled()) {
          return null;
        }
      }
      if (isCancelled()) {
        return null;
      }
      this.setProgress(75);
      // The scaler receives red, green, green and blue balance, with the same green value in both
      // middle positions. Its get() result is discarded, so the scaling must reach imageData
      // through the array passed in.
      ChannelScaleWorker channelScaler = new ChannelScaleWorker(imageData, redBalance, greenBalance, greenBalance, blueBalance);
      IntegrationController.channelScaleExecutor.submit(channelScaler);
      // No progress is forwarded from the scaler. An interrupted sleep is recorded, and only this
      // task's cancellation stops it.
      while (!channelScaler.isDone()) {
        try {
          Thread.sleep(1);
        } catch (InterruptedException ie) {
          interruptedException = ie;
        }
        if (isCancelled()) {
          channelScaler.cancel(true);
          channelScaler = null;
          return null;
        }
      }
      try {
        channelScaler.get();
      } catch (InterruptedException ie) {
        interruptedException = ie;
        this.cancel(true);
      } catch (ExecutionException ee) {
        WorkerErrorDialog.showWorkerError(ee, new String("ImageObjectApplyChannelMultiplerWorker"));
        this.cancel(true);
      } catch (CancellationException ce) {
        cancellationException = ce;
        this.cancel(true);
      }
      channelScaler = null;
      if (isCancelled()) {
        return null;
      }
      // Slot 15 is set to the zero borders again after scaling, so the array passed on below holds
      // them.
      imageData[15] = borders;
      // Normalization and neutralization never both run. With extraSettings present, the
      // normalizer runs and is itself given the neutralizeBackground flag. Without them, the
      // stand-alone neutralizer runs only when that flag is set. extraSettings[3] must be a
      // Boolean and extraSettings[0] an Object[][] for these casts.
      if (extraSettings != null) {
        ImageNormalizer normalizer = new ImageNormalizer(imageData, (Boolean) extraSettings[3], (Object[][]) extraSettings[0], frameIndex, normalizationMethod, this.neutralizeBackground, false, null, null, 0, 0, 0.0);
        IntegrationController.normalizerExecutor.submit(normalizer);
        while (!normalizer.isDone()) {
          try {
            Thread.sleep(1);
          } catch (InterruptedException ie) {
            interruptedException = ie;
            normalizer.cancel(true);
            normalizer = null;
            return null;
          }
          // Normalizer progress fills 75-77 as 75 + 0.02 * p. An interrupted sleep cancels the
          // normalizer and returns null.
          this.setProgress((int) (75 + (0.02 * normalizer.getProgress())));
        }
        try {
          imageData = (Object[]) normalizer.get();
        } catch (InterruptedException ie) {
          interruptedException = ie;
          this.cancel(true);
        } catch (ExecutionException ee) {
          WorkerErrorDialog.showWorkerError(ee, new String("ImageNormalizer"));
          this.cancel(true);
        } catch (CancellationException ce) {
          cancellationException = ce;
          this.cancel(true);
        }
        normalizer = null;
        if (isCancelled()) {
          return null;
        }
      } else if ((extraSettings == null & this.neutralizeBackground)) {
        // Stand-alone background neutralization, whose result replaces imageData. Its progress
        // also fills 75-77.
        BackgroundNeutralizer neutralizer = new BackgroundNeutralizer(imageData);
        IntegrationController.backgroundNeutralizerExecutor.submit(neutralizer);
        while (!neutralizer.isDone()) {
          try {
            Thread.sleep(1);
          } catch (InterruptedException ie) {
            interruptedException = ie;
          }
          if (isCancelled()) {
            neutralizer.cancel(true);
            neutralizer = null;
            return null;
          }
          this.setProgress((int) (75 + (0.02 * neutralizer.getProgress())));
        }
        try {
          imageData = (Object[]) neutralizer.get();
        } catch (InterruptedException ie) {
          interruptedException = ie;
          this.cancel(true);
        } catch (ExecutionException ee) {
          WorkerErrorDialog.showWorkerError(ee, new String("BackgroundNeutralizerWorker"));
          this.cancel(true);
        } catch (CancellationException ce) {
          cancellationException = ce;
          this.cancel(true);
        }
        neutralizer = null;
        if (isCancelled()) {
          return null;
        }
      }
      if (isCancelled()) {
        return null;
      }
      this.setProgress(77);
      // Alignment needs both alignFrame and a non-null inherited frameTable. The task receives the
      // frame index along with the composition, drizzle, interpolation and projection settings,
      // and returns a new imageData array.
      if (this.alignFrame && frameTable != null) {
        AlignAndResampleTask alignTask = new AlignAndResampleTask(imageData, frameTable, frameIndex, compositionMode, interpolationKernel, drizzleIntegration, dropSize, drizzleKernel, bayerDrizzle, integrationScale, seventhOption, projectionMethod, compositionSource, useMultiBandBlending, multiBandBlendingPercent, false,
            -1, projectionMatrix, inverseProjectionMatrix);
        IntegrationController.alignResampleExecutor.submit(alignTask);
        while (!alignTask.isDone()) {
          try {
            Thread.sleep(1);
          } catch (InterruptedException ie) {
            interruptedException = ie;
            alignTask.cancel(true);
            alignTask = null;
            return null;
          }
          // Alignment progress spans 78-99: at 100 percent, 78 + 0.21 * 100 = 99.
          this.setProgress((int) (78 + (0.21 * alignTask.getProgress())));
        }
        try {
          imageData = (Object[]) alignTask.get();
        } catch (InterruptedException ie) {
          interruptedException = ie;
          this.cancel(true);
        } catch (ExecutionException ee) {
          WorkerErrorDialog.showWorkerError(ee, new String("AlignAndResampler"));
          this.cancel(true);
        } catch (CancellationException ce) {
          cancellationException = ce;
          this.cancel(true);
        }
        alignTask = null;
        if (isCancelled()) {
          return null;
        }
      }
      this.setProgress(99);
    } else if (debayer == true) {
      // Mosaic pipeline. Each depth has its own branch with the same stage order: spread to three
      // bands, calibrate, scale channels, demosaic, crop borders, select channels, normalize or
      // neutralize, fill CFA holes for some algorithms, then align. The branches differ in the
      // slot 23 ceiling and one progress value.
      if (isCancelled()) {
        return null;
      }
      int imageWidth = ((BufferedImage) imageData[1]).getWidth();
      int imageHeight = ((BufferedImage) imageData[1]).getHeight();
      int srcWidthX = imageWidth;
      int srcHeightY = imageHeight;
      // check if the width is evenly divisible by two
      if ((imageWidth & 1) != 0) {
        srcWidthX = srcWidthX - 1;
      }
      if ((imageHeight & 1) != 0) {
        srcHeightY = srcHeightY - 1;
      }
      // 8-bit mosaic data.
      if (fitsBPP == 8) {
        // bandCount is 3, the band count later given to CFAHoleFixer.
        int bandCount = new int[] {0, 1, 2}.length;
        WritableRaster srcDataRaster = ((BufferedImage) imageData[1]).getRaster();
        // MonochromeCfaConverter takes the single-band mosaic raster and the chosen layout, and
        // returns a three-band raster. The old raster reference is dropped before get(), so only
        // the new raster is kept.
        MonochromeCfaConverter cfaConverter = new MonochromeCfaConverter(srcDataRaster, bayerPattern);
        IntegrationController.cfaConverterExecutor.submit(cfaConverter);
        while (!cfaConverter.isDone()) {
          try {
            Thread.sleep(1);
          } catch (InterruptedException ie) {
            interruptedException = ie;
          }
          if (isCancelled()) {
            cfaConverter.cancel(true);
            cfaConverter = null;
            return null;
          }
          // Spreading progress maps into 65-75 as 65 + 0.1 * p.
          this.setProgress((int) (65 + 0.1 * cfaConverter.getProgress()));
        }
        srcDataRaster = null;
        try {
          srcDataRaster = cfaConverter.get();
        } catch (InterruptedException ie) {
          interruptedException = ie;
          this.cancel(true);
        } catch (ExecutionException ee) {
          WorkerErrorDialog.showWorkerError(ee, new String("ConvertMonochromeCFAToThreeBandedRaster"));
          this.cancel(true);
        } catch (CancellationException ce) {
          cancellationException = ce;
          this.cancel(true);
        }
        cfaConverter = null;
        if (isCancelled()) {
          return null;
        }
        // The three-band raster is wrapped as an sRGB image, the mode becomes RGB, and slot 23
        // gets the 8-bit ceiling of 255.
        imageData[1] = null;
        imageData[1] = ColorImages.createSrgbImage(srcDataRaster);
        srcDataRaster = null;
        imageData[3] = "RGB";
        imageData[23] = (double) EIGHT_BIT_MAX;
        if (isCancelled()) {
          return null;
        }
        this.setProgress(75);
        int[] borders = new int[4];
        int left;
        int right;
        int top;
        int bottom;
        // The border width to crop after demosaicing depends on the sensor layout. X-Trans uses
        // its own border table, and demosaicAlgorithms[4] halves the borders, for example 4
        // becomes 2.
        if (xTransPattern == false) {
          // Outside the demosaicAlgorithms[0] case the full Bayer border values apply. Inside it,
          // the nested test chooses between half and full values using integer division, so a
          // border of 4 becomes 2 and a border of 3 becomes 1.
          if (!demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[0])) {
            left = AstroPixelProcessor.bayerBorders[0];
            right = AstroPixelProcessor.bayerBorders[1];
            top = AstroPixelProcessor.bayerBorders[2];
            bottom = AstroPixelProcessor.bayerBorders[3];
          } else {
            if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[4])) {
              left = AstroPixelProcessor.bayerBorders[0] / 2;
              right = AstroPixelProcessor.bayerBorders[1] / 2;
              top = AstroPixelProcessor.bayerBorders[2] / 2;
              bottom = AstroPixelProcessor.bayerBorders[3] / 2;
            } else {
              left = AstroPixelProcessor.bayerBorders[0];
              right = AstroPixelProcessor.bayerBorders[1];
              top = AstroPixelProcessor.bayerBorders[2];
              bottom = AstroPixelProcessor.bayerBorders[3];
            }
          }
        } else {
          // Layouts flagged by xTransPattern read the same four positions from xTransBorders
          // instead, under the same algorithm tests.
          if (!demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[0])) {
            left = AstroPixelProcessor.xTransBorders[0];
            right = AstroPixelProcessor.xTransBorders[1];
            top = AstroPixelProcessor.xTransBorders[2];
            bottom = AstroPixelProcessor.xTransBorders[3];
          } else {
            if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[4])) {
              left = AstroPixelProcessor.xTransBorders[0] / 2;
              right = AstroPixelProcessor.xTransBorders[1] / 2;
              top = AstroPixelProcessor.xTransBorders[2] / 2;
              bottom = AstroPixelProcessor.xTransBorders[3] / 2;
            } else {
              left = AstroPixelProcessor.xTransBorders[0];
              right = AstroPixelProcessor.xTransBorders[1];
              top = AstroPixelProcessor.xTransBorders[2];
              bottom = AstroPixelProcessor.xTransBorders[3];
            }
          }
        }
        // Slot 15 receives the borders in left, right, top, bottom order before calibration, and
        // again after the crop.
        borders[0] = left;
        borders[1] = right;
        borders[2] = top;
        borders[3] = bottom;
        imageData[15] = borders;
        // Calibration runs on the three-band mosaic, before demosaicing, with the same enabling
        // flags and arguments as the non-mosaic path. Its progress fills 75-83 as 75 + 0.08 * p.
        if (useBias | useDark | useFlat | useBadPixelMap | coldColumnEnabled | hotColumnEnabled | hotPixelEnabled) {
          CalibrationWorker2 calWrker = new CalibrationWorker2(imageData, biasFile, biasName, darkFile, darkName,
              flatFile, flatName, badPixelMapFile, badPixelMapName, darkScalingEnabled, darkScaleFactors, demosaicAlgorithm,
              (Double) imageData[18], (Double) imageData[17], adaptivePedestal, coldColumnEnabled, coldColumnKappa,
              hotColumnEnabled, hotColumnKappa, hotPixelEnabled, hotPixelKappa, 1.0);
          IntegrationController.calibrationExecutor.submit(calWrker);
          while (!calWrker.isDone()) {
            try {
              Thread.sleep(1);
            } catch (InterruptedException ie) {
              interruptedException = ie;
            }
            if (isCancelled()) {
              calWrker.cancel(true);
              calWrker = null;
              return null;
            }
            this.setProgress((int) (75 + (0.08 * calWrker.getProgress())));
          }
          try {
            calWrker.get();
            if (darkScalingEnabled == true) {
              imageData[42] = calWrker.getScaleFactors();
            }
          } catch (InterruptedException ie) {
            interruptedException = ie;
            this.cancel(true);
          } catch (ExecutionException ee) {
            WorkerErrorDialog.showWorkerError(ee, new String("LightFrameCalibration"));
            this.cancel(true);
          } catch (CancellationException ce) {
            cancellationException = ce;
            this.cancel(true);
          }
          calWrker = null;
          if (isCancelled()) {
            return null;
          }
        }
        // Channel balance is applied to the mosaic before it is demosaiced. No progress is
        // forwarded from this task.
        ChannelScaleWorker channelScaler = new ChannelScaleWorker(imageData, redBalance, greenBalance, greenBalance, blueBalance);
        IntegrationController.channelScaleExecutor.submit(channelScaler);
        while (!channelScaler.isDone()) {
          try {
            Thread.sleep(1);
          } catch (InterruptedException ie) {
            interruptedException = ie;
          }
          if (isCancelled()) {
            channelScaler.cancel(true);
            channelScaler = null;
            return null;
          }
        }
        try {
          channelScaler.get();
        } catch (InterruptedException ie) {
          interruptedException = ie;
          this.cancel(true);
        } catch (ExecutionException ee) {
          WorkerErrorDialog.showWorkerError(ee, new String("ImageObjectApplyChannelMultiplerWorker"));
          this.cancel(true);
        } catch (CancellationException ce) {
          cancellationException = ce;
          this.cancel(true);
        }
        channelScaler = null;
        if (isCancelled()) {
          return null;
        }
        this.setProgress(83);
        // The demosaic task reads the raster of the current slot 1 image together with the
        // algorithm, layout and xTransPattern.
        DemosaicWorker6 demosaicWorker = new DemosaicWorker6(((BufferedImage) imageData[1]).getRaster(), demosaicAlgorithm, bayerPattern, false, xTransPattern, false);
        IntegrationController.demosaicExecutor.submit(demosaicWorker);
        while (!demosaicWorker.isDone()) {
          try {
            Thread.sleep(1);
          } catch (InterruptedException ie) {
            interruptedException = ie;
          }
          if (isCancelled()) {
            demosaicWorker.cancel(true);
            demosaicWorker = null;
            return null;
          }
        }
        srcDataRaster = null;
        try {
          // The demosaiced raster is wrapped as a new sRGB image in slot 1, replacing the scaled
          // mosaic.
          srcDataRaster = (WritableRaster) demosaicWorker.get();
          imageData[1] = ColorImages.createSrgbImage(srcDataRaster);
        } catch (InterruptedException ie) {
          interruptedException = ie;
          this.cancel(true);
        } catch (ExecutionException ee) {
          WorkerErrorDialog.showWorkerError(ee, new String("DemosaicRaster"));
          this.cancel(true);
        } catch (CancellationException ce) {
          cancellationException = ce;
          this.cancel(true);
        }
        demosaicWorker = null;
        if (isCancelled()) {
          return null;
        }
        srcDataRaster = null;
        if (isCancelled()) {
          return null;
        }
        this.setProgress(83);
        // The demosaiced image is cropped by the chosen borders. A 6000 x 4000 image with a border
        // of 4 on every side gives a 5992 x 3992 subimage starting at (4, 4). getSubimage shares
        // the parent's pixel data rather than copying it.
        int deBayerWidth = ((BufferedImage) imageData[1]).getWidth() - left - right;
        int deBayerHeight = ((BufferedImage) imageData[1]).getHeight() - top - bottom;
        imageData[1] = ((BufferedImage) imageData[1]).getSubimage(left, top, deBayerWidth, deBayerHeight);
        // Slot 21 now holds the cropped size, replacing the dimensions ImageLoader stored.
        imageData[21] = new int[] {deBayerWidth, deBayerHeight};
        imageData[15] = borders;
        if (isCancelled()) {
          return null;
        }
        this.setProgress(84);
        // Some algorithms keep only part of the colour data: demosaicAlgorithms 5, 7, 9 and 12
        // extract channel 0, 6 extracts channel 2, 8 and 13 combine channels 1 and 2, and 11
        // reduces to monochrome. Each call returns a new imageData array.
        if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[5]) | demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[7]) | demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[9])) {
          imageData = ChannelSelector.extractChannel(imageData, 0);
        } else if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[6])) {
          imageData = ChannelSelector.extractChannel(imageData, 2);
        } else if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[8])) {
          imageData = ChannelSelector.combineChannels(imageData, 1, 2);
        } else if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[11])) {
          imageData = ChannelSelector.toMonochrome(imageData);
        } else if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[12])) {
          imageData = ChannelSelector.extractChannel(imageData, 0);
        } else if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[13])) {
          imageData = ChannelSelector.combineChannels(imageData, 1, 2);
        }
        // Normalization or neutralization follows the same rule as on the non-mosaic path, after
        // channel selection, so it sees the reduced image.
        if (extraSettings != null) {
          ImageNormalizer normalizer = new ImageNormalizer(imageData, (Boolean) extraSettings[3], (Object[][]) extraSettings[0], frameIndex, normalizationMethod, this.neutralizeBackground, false, null, null, 0, 0, 0.0);
          IntegrationController.normalizerExecutor.submit(normalizer);
          while (!normalizer.isDone()) {
            try {
              Thread.sleep(1);
            } catch (InterruptedException ie) {
              interruptedException = ie;
              normalizer.cancel(true);
              normalizer = null;
              return null;
            }
            // Normalizer progress fills 84-86 on the mosaic path.
            this.setProgress((int) (84 + (0.02 * normalizer.getProgress())));
          }
          try {
            imageData = (Object[]) normalizer.get();
          } catch (InterruptedException ie) {
            interruptedException = ie;
            this.cancel(true);
          } catch (ExecutionException ee) {
            WorkerErrorDialog.showWorkerError(ee, new String("ImageNormalizer"));
            this.cancel(true);
          } catch (CancellationException ce) {
            cancellationException = ce;
            this.cancel(true);
          }
          normalizer = null;
          if (isCancelled()) {
            return null;
          }
        } else if ((extraSettings == null & this.neutralizeBackground)) {
          BackgroundNeutralizer neutralizer = new BackgroundNeutralizer(imageData);
          IntegrationController.backgroundNeutralizerExecutor.submit(neutralizer);
          while (!neutralizer.isDone()) {
            try {
              Thread.sleep(1);
            } catch (InterruptedException ie) {
              interruptedException = ie;
            }
            if (isCancelled()) {
              neutralizer.cancel(true);
              neutralizer = null;
              return null;
            }
            this.setProgress((int) (84 + (0.02 * neutralizer.getProgress())));
          }
          try {
            imageData = (Object[]) neutralizer.get();
          } catch (InterruptedException ie) {
            interruptedException = ie;
            this.cancel(true);
          } catch (ExecutionException ee) {
            WorkerErrorDialog.showWorkerError(ee, new String("BackgroundNeutralizerWorker"));
            this.cancel(true);
          } catch (CancellationException ce) {
            cancellationException = ce;
            this.cancel(true);
          }
          neutralizer = null;
          if (isCancelled()) {
            return null;
          }
        }
        if (isCancelled()) {
          return null;
        }
        this.setProgress(86);
        // demosaicAlgorithms[0] and the six named drizzle modes need CFA hole filling. Every other
        // algorithm goes straight to alignment.
        if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[0]) ||
            demosaicAlgorithm.equals("H-alpha SulfurII NitrogenII Bayer Drizzle") ||
            demosaicAlgorithm.equals("Oxygen III Bayer Drizzle") ||
            demosaicAlgorithm.equals("Hydrogen Beta Bayer Drizzle") ||
            demosaicAlgorithm.equals("Ha-OIII Mono Bayer Drizzle") ||
            demosaicAlgorithm.equals("Ha-OIII Extract H-alpha Bayer Drizzle") ||
            demosaicAlgorithm.equals("Ha-OIII Extract OxygenIII Bayer Drizzle")
        ) {
          // CFAHoleFixer receives the layout, the cropped image and 3 bands, and its returned
          // image replaces slot 1. An interrupted sleep cancels it and returns null.
          CFAHoleFixer holeFixer = new CFAHoleFixer(bayerPattern, (BufferedImage) imageData[1], bandCount);
          IntegrationController.cfaHoleFixerExecutor.submit(holeFixer);
          while (!holeFixer.isDone()) {
            try {
              Thread.sleep(1);
            } catch (InterruptedException ie) {
              interruptedException = ie;
              holeFixer.cancel(true);
              holeFixer = null;
              return null;
            }
            this.setProgress((int) (86 + (0.01 * holeFixer.getProgress())));
          }
          try {
            imageData[1] = holeFixer.get();
          } catch (InterruptedException ie) {
            interruptedException = ie;
            this.cancel(true);
          } catch (ExecutionException ee) {
            WorkerErrorDialog.showWorkerError(ee, new String("CFAHoleFixxer"));
            this.cancel(true);
          } catch (CancellationException ce) {
            cancellationException = ce;
            this.cancel(true);
          }
          holeFixer = null;
          if (isCancelled()) {
            return null;
          }
          // With demosaicAlgorithms[0] and seventhOption off, CfaImageCreator produces the new
          // slot 1 image from the filled one. With seventhOption on, the filled image is kept as
          // it is.
          if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[0]) && !seventhOption) {
            CfaImageCreator cfaCreator = new CfaImageCreator((BufferedImage) imageData[1]);
            IntegrationController.cfaImageCreatorExecutor.submit(cfaCreator);
            while (!cfaCreator.isDone()) {
              try {
                Thread.sleep(1);
              } catch (InterruptedException ie) {
                interruptedException = ie;
                cfaCreator.cancel(true);
                cfaCreator = null;
                return null;
              }
              this.setProgress((int) (87 + (0.01 * cfaCreator.getProgress())));
            }
            try {
              imageData[1] = cfaCreator.get();
            } catch (InterruptedException ie) {
              interruptedException = ie;
              this.cancel(true);
            } catch (ExecutionException ee) {
              WorkerErrorDialog.showWorkerError(ee, new String("CFAImageCreator"));
              this.cancel(true);
            } catch (CancellationException ce) {
              cancellationException = ce;
              this.cancel(true);
            }
            cfaCreator = null;
            if (isCancelled()) {
              return null;
            }
          } else if ((demosaicAlgorithm.equals("H-alpha SulfurII NitrogenII Bayer Drizzle") | demosaicAlgorithm.equals("Ha-OIII Extract H-alpha Bayer Drizzle"))) {
            // The named drizzle modes keep a channel subset after filling: both H-alpha modes keep
            // channel 0, the Oxygen III modes combine channels 1 and 2, Hydrogen Beta keeps
            // channel 2, and the mono mode reduces to monochrome.
            imageData = ChannelSelector.extractChannel(imageData, 0);
          } else if ((demosaicAlgorithm.equals("Oxygen III Bayer Drizzle") | demosaicAlgorithm.equals("Ha-OIII Extract OxygenIII Bayer Drizzle"))) {
            imageData = ChannelSelector.combineChannels(imageData, 1, 2);
          } else if (demosaicAlgorithm.equals("Hydrogen Beta Bayer Drizzle")) {
            imageData = ChannelSelector.extractChannel(imageData, 2);
          } else if (demosaicAlgorithm.equals("Ha-OIII Mono Bayer Drizzle")) {
            imageData = ChannelSelector.toMonochrome(imageData);
          }
        }
        if (isCancelled()) {
          return null;
        }
        this.setProgress(88);
        // Alignment works as on the non-mosaic path, with the same arguments.
        if (this.alignFrame && frameTable != null) {
          AlignAndResampleTask alignTask = new AlignAndResampleTask(imageData, frameTable, frameIndex, compositionMode, interpolationKernel, drizzleIntegration, dropSize, drizzleKernel, bayerDrizzle, integrationScale, seventhOption, projectionMethod, compositionSource, useMultiBandBlending, multiBandBlendingPercent, false,
              -1, projectionMatrix, inverseProjectionMatrix);
          IntegrationController.alignResampleExecutor.submit(alignTask);
          while (!alignTask.isDone()) {
            try {
              Thread.sleep(1);
            } catch (InterruptedException ie) {
              interruptedException = ie;
              alignTask.cancel(true);
              alignTask = null;
              return null;
            }
            // Progress runs from 88 to 99 here: 88 + 0.11 * 100 = 99.
            this.setProgress((int) (88 + (0.11 * alignTask.getProgress())));
          }
          try {
            imageData = (Object[]) alignTask.get();
          } catch (InterruptedException ie) {
            interruptedException = ie;
            this.cancel(true);
          } catch (ExecutionException ee) {
            WorkerErrorDialog.showWorkerError(ee, new String("AlignAndResampler"));
            this.cancel(true);
          } catch (CancellationException ce) {
            cancellationException = ce;
            this.cancel(true);
          }
          alignTask = null;
          if (isCancelled()) {
            return null;
          }
        }
      } else if (fitsBPP == 16) {
        // 16-bit mosaic data, in the same stage order as the 8-bit branch.
        int bandCount = new int[] {0, 1, 2}.length;
        WritableRaster srcDataRaster = ((BufferedImage) imageData[1]).getRaster();
        // Spreading uses the final bayerPattern, which already includes any explicit selection
        // made above.
        MonochromeCfaConverter cfaConverter = new MonochromeCfaConverter(srcDataRaster, bayerPattern);
        IntegrationController.cfaConverterExecutor.submit(cfaConverter);
        while (!cfaConverter.isDone()) {
          try {
            Thread.sleep(1);
          } catch (InterruptedException ie) {
            interruptedException = ie;
          }
          if (isCancelled()) {
            cfaConverter.cancel(true);
            cfaConverter = null;
            return null;
          }
          this.setProgress((int) (65 + 0.1 * cfaConverter.getProgress()));
        }
        srcDataRaster = null;
        try {
          srcDataRaster = cfaConverter.get();
        } catch (InterruptedException ie) {
          interruptedException = ie;
          this.cancel(true);
        } catch (ExecutionException ee) {
          WorkerErrorDialog.showWorkerError(ee, new String("ConvertMonochromeCFAToThreeBandedRaster"));
          this.cancel(true);
        } catch (CancellationException ce) {
          cancellationException = ce;
          this.cancel(true);
        }
        cfaConverter = null;
        if (isCancelled()) {
          return null;
        }
        imageData[1] = null;
        imageData[1] = ColorImages.createSrgbImage(srcDataRaster);
        srcDataRaster = null;
        imageData[3] = "RGB";
        // Slot 23 gets the 16-bit ceiling of 65535.
        imageData[23] = (double) SIXTEEN_BIT_MAX;
        if (isCancelled()) {
          return null;
        }
        this.setProgress(75);
        int[] borders = new int[4];
        int left;
        int right;
        int top;
        int bottom;
        if (xTransPattern == false) {
          if (!demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[0])) {
            left = AstroPixelProcessor.bayerBorders[0];
            right = AstroPixelProcessor.bayerBorders[1];
            top = AstroPixelProcessor.bayerBorders[2];
            bottom = AstroPixelProcessor.bayerBorders[3];
          } else {
            if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[4])) {
              left = AstroPixelProcessor.bayerBorders[0] / 2;
              right = AstroPixelProcessor.bayerBorders[1] / 2;
              top = AstroPixelProcessor.bayerBorders[2] / 2;
              bottom = AstroPixelProcessor.bayerBorders[3] / 2;
            } else {
              left = AstroPixelProcessor.bayerBorders[0];
              right = AstroPixelProcessor.bayerBorders[1];
              top = AstroPixelProcessor.bayerBorders[2];
              bottom = AstroPixelProcessor.bayerBorders[3];
            }
          }
        } else {
          if (!demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[0])) {
            left = AstroPixelProcessor.xTransBorders[0];
            right = AstroPixelProcessor.xTransBorders[1];
            top = AstroPixelProcessor.xTransBorders[2];
            bottom = AstroPixelProcessor.xTransBorders[3];
          } else {
            if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[4])) {
              left = AstroPixelProcessor.xTransBorders[0] / 2;
              right = AstroPixelProcessor.xTransBorders[1] / 2;
              top = AstroPixelProcessor.xTransBorders[2] / 2;
              bottom = AstroPixelProcessor.xTransBorders[3] / 2;
            } else {
              left = AstroPixelProcessor.xTransBorders[0];
              right = AstroPixelProcessor.xTransBorders[1];
              top = AstroPixelProcessor.xTransBorders[2];
              bottom = AstroPixelProcessor.xTransBorders[3];
            }
          }
        }
        borders[0] = left;
        borders[1] = right;
        borders[2] = top;
        borders[3] = bottom;
        imageData[15] = borders;
        // Calibration runs only when at least one calibration option is enabled; otherwise the
        // scaled mosaic goes on unchanged.
        if (useBias | useDark | useFlat | useBadPixelMap | coldColumnEnabled | hotColumnEnabled | hotPixelEnabled) {
          CalibrationWorker2 calWrker = new CalibrationWorker2(imageData, biasFile, biasName, darkFile, darkName,
              flatFile, flatName, badPixelMapFile, badPixelMapName, darkScalingEnabled, darkScaleFactors, demosaicAlgorithm,
              (Double) imageData[18], (Double) imageData[17], adaptivePedestal, coldColumnEnabled, coldColumnKappa,
              hotColumnEnabled, hotColumnKappa, hotPixelEnabled, hotPixelKappa, 1.0);
          IntegrationController.calibrationExecutor.submit(calWrker);
          while (!calWrker.isDone()) {
            try {
              Thread.sleep(1);
            } catch (InterruptedException ie) {
              interruptedException = ie;
            }
            if (isCancelled()) {
              calWrker.cancel(true);
              calWrker = null;
              return null;
            }
            this.setProgress((int) (75 + (0.08 * calWrker.getProgress())));
          }
          try {
            calWrker.get();
            if (darkScalingEnabled == true) {
              imageData[42] = calWrker.getScaleFactors();
            }
          } catch (InterruptedException ie) {
            interruptedException = ie;
            this.cancel(true);
          } catch (ExecutionException ee) {
            WorkerErrorDialog.showWorkerError(ee, new String("LightFrameCalibration"));
            this.cancel(true);
          } catch (CancellationException ce) {
            cancellationException = ce;
            this.cancel(true);
          }
          calWrker = null;
          if (isCancelled()) {
            return null;
          }
        }
        ChannelScaleWorker channelScaler = new ChannelScaleWorker(imageData, redBalance, greenBalance, greenBalance, blueBalance);
        IntegrationController.channelScaleExecutor.submit(channelScaler);
        while (!channelScaler.isDone()) {
          try {
            Thread.sleep(1);
          } catch (InterruptedException ie) {
            interruptedException = ie;
          }
          if (isCancelled()) {
            channelScaler.cancel(true);
            channelScaler = null;
            return null;
          }
        }
        try {
          channelScaler.get();
        } catch (InterruptedException ie) {
          interruptedException = ie;
          this.cancel(true);
        } catch (ExecutionException ee) {
          WorkerErrorDialog.showWorkerError(ee, new String("ImageObjectApplyChannelMultiplerWorker"));
          this.cancel(true);
        } catch (CancellationException ce) {
          cancellationException = ce;
          this.cancel(true);
        }
        channelScaler = null;
        if (isCancelled()) {
          return null;
        }
        this.setProgress(83);
        // Demosaicing starts from the calibrated and scaled three-band mosaic held in slot 1.
        DemosaicWorker6 demosaicWorker = new DemosaicWorker6(((BufferedImage) imageData[1]).getRaster(), demosaicAlgorithm, bayerPattern, false, xTransPattern, false);
        IntegrationController.demosaicExecutor.submit(demosaicWorker);
        while (!demosaicWorker.isDone()) {
          try {
            Thread.sleep(1);
          } catch (InterruptedException ie) {
            interruptedException = ie;
          }
          if (isCancelled()) {
            demosaicWorker.cancel(true);
            demosaicWorker = null;
            return null;
          }
        }
        srcDataRaster = null;
        try {
          srcDataRaster = (WritableRaster) demosaicWorker.get();
          imageData[1] = ColorImages.createSrgbImage(srcDataRaster);
        } catch (InterruptedException ie) {
          interruptedException = ie;
          this.cancel(true);
        } catch (ExecutionException ee) {
          WorkerErrorDialog.showWorkerError(ee, new String("DemosaicRaster"));
          this.cancel(true);
        } catch (CancellationException ce) {
          cancellationException = ce;
          this.cancel(true);
        }
        demosaicWorker = null;
        if (isCancelled()) {
          return null;
        }
        srcDataRaster = null;
        if (isCancelled()) {
          return null;
        }
        this.setProgress(83);
        // Crop example for this depth: 4144 x 2822 with borders of 2 on every side gives 4140 x
        // 2818.
        int deBayerWidth = ((BufferedImage) imageData[1]).getWidth() - left - right;
        int deBayerHeight = ((BufferedImage) imageData[1]).getHeight() - top - bottom;
        imageData[1] = ((BufferedImage) imageData[1]).getSubimage(left, top, deBayerWidth, deBayerHeight);
        imageData[21] = new int[] {deBayerWidth, deBayerHeight};
        imageData[15] = borders;
        if (isCancelled()) {
          return null;
        }
        this.setProgress(84);
        // Channel selection by algorithm index, identical to the 8-bit branch.
        if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[5]) | demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[7]) | demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[9])) {
          imageData = ChannelSelector.extractChannel(imageData, 0);
        } else if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[6])) {
          imageData = ChannelSelector.extractChannel(imageData, 2);
        } else if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[8])) {
          imageData = ChannelSelector.combineChannels(imageData, 1, 2);
        } else if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[11])) {
          imageData = ChannelSelector.toMonochrome(imageData);
        } else if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[12])) {
          imageData = ChannelSelector.extractChannel(imageData, 0);
        } else if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[13])) {
          imageData = ChannelSelector.combineChannels(imageData, 1, 2);
        }
        if (extraSettings != null) {
          ImageNormalizer normalizer = new ImageNormalizer(imageData, (Boolean) extraSettings[3], (Object[][]) extraSettings[0], frameIndex, normalizationMethod, this.neutralizeBackground, false, null, null, 0, 0, 0.0);
          IntegrationController.normalizerExecutor.submit(normalizer);
          while (!normalizer.isDone()) {
            try {
              Thread.sleep(1);
            } catch (InterruptedException ie) {
              interruptedException = ie;
              normalizer.cancel(true);
              normalizer = null;
              return null;
            }
            this.setProgress((int) (84 + (0.02 * normalizer.getProgress())));
          }
          try {
            imageData = (Object[]) normalizer.get();
          } catch (InterruptedException ie) {
            interruptedException = ie;
            this.cancel(true);
          } catch (ExecutionException ee) {
            WorkerErrorDialog.showWorkerError(ee, new String("ImageNormalizer"));
            this.cancel(true);
          } catch (CancellationException ce) {
            cancellationException = ce;
            this.cancel(true);
          }
          normalizer = null;
          if (isCancelled()) {
            return null;
          }
        } else if ((extraSettings == null & this.neutralizeBackground)) {
          BackgroundNeutralizer neutralizer = new BackgroundNeutralizer(imageData);
          IntegrationController.backgroundNeutralizerExecutor.submit(neutralizer);
          while (!neutralizer.isDone()) {
            try {
              Thread.sleep(1);
            } catch (InterruptedException ie) {
              interruptedException = ie;
            }
            if (isCancelled()) {
              neutralizer.cancel(true);
              neutralizer = null;
              return null;
            }
            this.setProgress((int) (84 + (0.02 * neutralizer.getProgress())));
          }
          try {
            imageData = (Object[]) neutralizer.get();
          } catch (InterruptedException ie) {
            interruptedException = ie;
            this.cancel(true);
          } catch (ExecutionException ee) {
            WorkerErrorDialog.showWorkerError(ee, new String("BackgroundNeutralizerWorker"));
            this.cancel(true);
          } catch (CancellationException ce) {
            cancellationException = ce;
            this.cancel(true);
          }
          neutralizer = null;
          if (isCancelled()) {
            return null;
          }
        }
        if (isCancelled()) {
          return null;
        }
        this.setProgress(86);
        if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[0]) ||
            demosaicAlgorithm.equals("H-alpha SulfurII NitrogenII Bayer Drizzle") ||
            demosaicAlgorithm.equals("Oxygen III Bayer Drizzle") ||
            demosaicAlgorithm.equals("Hydrogen Beta Bayer Drizzle") ||
            demosaicAlgorithm.equals("Ha-OIII Mono Bayer Drizzle") ||
            demosaicAlgorithm.equals("Ha-OIII Extract H-alpha Bayer Drizzle") ||
            demosaicAlgorithm.equals("Ha-OIII Extract OxygenIII Bayer Drizzle")
        ) {
          // Hole filling for demosaicAlgorithms[0] and the named drizzle modes, after
          // normalization.
          CFAHoleFixer holeFixer = new CFAHoleFixer(bayerPattern, (BufferedImage) imageData[1], bandCount);
          IntegrationController.cfaHoleFixerExecutor.submit(holeFixer);
          while (!holeFixer.isDone()) {
            try {
              Thread.sleep(1);
            } catch (InterruptedException ie) {
              interruptedException = ie;
              holeFixer.cancel(true);
              holeFixer = null;
              return null;
            }
            this.setProgress((int) (86 + (0.01 * holeFixer.getProgress())));
          }
          try {
            imageData[1] = holeFixer.get();
          } catch (InterruptedException ie) {
            interruptedException = ie;
            this.cancel(true);
          } catch (ExecutionException ee) {
            WorkerErrorDialog.showWorkerError(ee, new String("CFAHoleFixxer"));
            this.cancel(true);
          } catch (CancellationException ce) {
            cancellationException = ce;
            this.cancel(true);
          }
          holeFixer = null;
          if (isCancelled()) {
            return null;
          }
          if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[0]) && !seventhOption) {
            CfaImageCreator cfaCreator = new CfaImageCreator((BufferedImage) imageData[1]);
            IntegrationController.cfaImageCreatorExecutor.submit(cfaCreator);
            while (!cfaCreator.isDone()) {
              try {
                Thread.sleep(1);
              } catch (InterruptedException ie) {
                interruptedException = ie;
                cfaCreator.cancel(true);
                cfaCreator = null;
                return null;
              }
              this.setProgress((int) (87 + (0.01 * cfaCreator.getProgress())));
            }
            try {
              imageData[1] = cfaCreator.get();
            } catch (InterruptedException ie) {
              interruptedException = ie;
              this.cancel(true);
            } catch (ExecutionException ee) {
              WorkerErrorDialog.showWorkerError(ee, new String("CFAImageCreator"));
              this.cancel(true);
            } catch (CancellationException ce) {
              cancellationException = ce;
              this.cancel(true);
            }
            cfaCreator = null;
            if (isCancelled()) {
              return null;
            }
          } else if ((demosaicAlgorithm.equals("H-alpha SulfurII NitrogenII Bayer Drizzle") | demosaicAlgorithm.equals("Ha-OIII Extract H-alpha Bayer Drizzle"))) {
            imageData = ChannelSelector.extractChannel(imageData, 0);
          } else if ((demosaicAlgorithm.equals("Oxygen III Bayer Drizzle") | demosaicAlgorithm.equals("Ha-OIII Extract OxygenIII Bayer Drizzle"))) {
            imageData = ChannelSelector.combineChannels(imageData, 1, 2);
          } else if (demosaicAlgorithm.equals("Hydrogen Beta Bayer Drizzle")) {
            imageData = ChannelSelector.extractChannel(imageData, 2);
          } else if (demosaicAlgorithm.equals("Ha-OIII Mono Bayer Drizzle")) {
            imageData = ChannelSelector.toMonochrome(imageData);
          }
        }
        if (isCancelled()) {
          return null;
        }
        this.setProgress(88);
        // Optional alignment; the array it returns becomes imageData.
        if (this.alignFrame && frameTable != null) {
          AlignAndResampleTask alignTask = new AlignAndResampleTask(imageData, frameTable, frameIndex, compositionMode, interpolationKernel, drizzleIntegration, dropSize, drizzleKernel, bayerDrizzle, integrationScale, seventhOption, projectionMethod, compositionSource, useMultiBandBlending, multiBandBlendingPercent, false,
              -1, projectionMatrix, inverseProjectionMatrix);
          IntegrationController.alignResampleExecutor.submit(alignTask);
          while (!alignTask.isDone()) {
            try {
              Thread.sleep(1);
            } catch (InterruptedException ie) {
              interruptedException = ie;
              alignTask.cancel(true);
              alignTask = null;
              return null;
            }
            this.setProgress((int) (88 + (0.11 * alignTask.getProgress())));
          }
          try {
            imageData = (Object[]) alignTask.get();
          } catch (InterruptedException ie) {
            interruptedException = ie;
            this.cancel(true);
          } catch (ExecutionException ee) {
            WorkerErrorDialog.showWorkerError(ee, new String("AlignAndResampler"));
            this.cancel(true);
          } catch (CancellationException ce) {
            cancellationException = ce;
            this.cancel(true);
          }
          alignTask = null;
          if (isCancelled()) {
            return null;
          }
        }
      } else if (fitsBPP == 32) {
        // 32-bit integer mosaic data, same stages.
        int bandCount = new int[] {0, 1, 2}.length;
        WritableRaster srcDataRaster = ((BufferedImage) imageData[1]).getRaster();
        MonochromeCfaConverter cfaConverter = new MonochromeCfaConverter(srcDataRaster, bayerPattern);
        IntegrationController.cfaConverterExecutor.submit(cfaConverter);
        while (!cfaConverter.isDone()) {
          try {
            Thread.sleep(1);
          } catch (InterruptedException ie) {
            interruptedException = ie;
          }
          if (isCancelled()) {
            cfaConverter.cancel(true);
            cfaConverter = null;
            return null;
          }
          this.setProgress((int) (65 + 0.1 * cfaConverter.getProgress()));
        }
        srcDataRaster = null;
        try {
          srcDataRaster = cfaConverter.get();
        } catch (InterruptedException ie) {
          interruptedException = ie;
          this.cancel(true);
        } catch (ExecutionException ee) {
          WorkerErrorDialog.showWorkerError(ee, new String("ConvertMonochromeCFAToThreeBandedRaster"));
          this.cancel(true);
        } catch (CancellationException ce) {
          cancellationException = ce;
          this.cancel(true);
        }
        cfaConverter = null;
        if (isCancelled()) {
          return null;
        }
        imageData[1] = null;
        imageData[1] = ColorImages.createSrgbImage(srcDataRaster);
        srcDataRaster = null;
        imageData[3] = "RGB";
        // Slot 23 gets 4294967295, widened from long to double.
        imageData[23] = (double) THIRTY_TWO_BIT_MAX;
        if (isCancelled()) {
          return null;
        }
        // This branch reports 55 after spreading, and calibration progress then continues from 75.
        this.setProgress(55);
        int[] borders = new int[4];
        int left;
        int right;
        int top;
        int bottom;
        if (xTransPattern == false) {
          if (!demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[0])) {
            left = AstroPixelProcessor.bayerBorders[0];
            right = AstroPixelProcessor.bayerBorders[1];
            top = AstroPixelProcessor.bayerBorders[2];
            bottom = AstroPixelProcessor.bayerBorders[3];
          } else {
            if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[4])) {
              left = AstroPixelProcessor.bayerBorders[0] / 2;
              right = AstroPixelProcessor.bayerBorders[1] / 2;
              top = AstroPixelProcessor.bayerBorders[2] / 2;
              bottom = AstroPixelProcessor.bayerBorders[3] / 2;
            } else {
              left = AstroPixelProcessor.bayerBorders[0];
              right = AstroPixelProcessor.bayerBorders[1];
              top = AstroPixelProcessor.bayerBorders[2];
              bottom = AstroPixelProcessor.bayerBorders[3];
            }
          }
        } else {
          if (!demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[0])) {
            left = AstroPixelProcessor.xTransBorders[0];
            right = AstroPixelProcessor.xTransBorders[1];
            top = AstroPixelProcessor.xTransBorders[2];
            bottom = AstroPixelProcessor.xTransBorders[3];
          } else {
            if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[4])) {
              left = AstroPixelProcessor.xTransBorders[0] / 2;
              right = AstroPixelProcessor.xTransBorders[1] / 2;
              top = AstroPixelProcessor.xTransBorders[2] / 2;
              bottom = AstroPixelProcessor.xTransBorders[3] / 2;
            } else {
              left = AstroPixelProcessor.xTransBorders[0];
              right = AstroPixelProcessor.xTransBorders[1];
              top = AstroPixelProcessor.xTransBorders[2];
              bottom = AstroPixelProcessor.xTransBorders[3];
            }
          }
        }
        borders[0] = left;
        borders[1] = right;
        borders[2] = top;
        borders[3] = bottom;
        imageData[15] = borders;
        if (useBias | useDark | useFlat | useBadPixelMap | coldColumnEnabled | hotColumnEnabled | hotPixelEnabled) {
          CalibrationWorker2 calWrker = new CalibrationWorker2(imageData, biasFile, biasName, darkFile, darkName,
              flatFile, flatName, badPixelMapFile, badPixelMapName, darkScalingEnabled, darkScaleFactors, demosaicAlgorithm,
              (Double) imageData[18], (Double) imageData[17], adaptivePedestal, coldColumnEnabled, coldColumnKappa,
              hotColumnEnabled, hotColumnKappa, hotPixelEnabled, hotPixelKappa, 1.0);
          IntegrationController.calibrationExecutor.submit(calWrker);
          while (!calWrker.isDone()) {
            try {
              Thread.sleep(1);
            } catch (InterruptedException ie) {
              interruptedException = ie;
            }
            if (isCancelled()) {
              calWrker.cancel(true);
              calWrker = null;
              return null;
            }
            this.setProgress((int) (75 + (0.08 * calWrker.getProgress())));
          }
          try {
            calWrker.get();
            if (darkScalingEnabled == true) {
              imageData[42] = calWrker.getScaleFactors();
            }
          } catch (InterruptedException ie) {
            interruptedException = ie;
            this.cancel(true);
          } catch (ExecutionException ee) {
            WorkerErrorDialog.showWorkerError(ee, new String("LightFrameCalibration"));
            this.cancel(true);
          } catch (CancellationException ce) {
            cancellationException = ce;
            this.cancel(true);
          }
          calWrker = null;
          if (isCancelled()) {
            return null;
          }
        }
        ChannelScaleWorker channelScaler = new ChannelScaleWorker(imageData, redBalance, greenBalance, greenBalance, blueBalance);
        IntegrationController.channelScaleExecutor.submit(channelScaler);
        while (!channelScaler.isDone()) {
          try {
            Thread.sleep(1);
          } catch (InterruptedException ie) {
            interruptedException = ie;
          }
          if (isCancelled()) {
            channelScaler.cancel(true);
            channelScaler = null;
            return null;
          }
        }
        try {
          channelScaler.get();
        } catch (InterruptedException ie) {
          interruptedException = ie;
          this.cancel(true);
        } catch (ExecutionException ee) {
          WorkerErrorDialog.showWorkerError(ee, new String("ImageObjectApplyChannelMultiplerWorker"));
          this.cancel(true);
        } catch (CancellationException ce) {
          cancellationException = ce;
          this.cancel(true);
        }
        channelScaler = null;
        if (isCancelled()) {
          return null;
        }
        this.setProgress(83);
        // Demosaic task for the 32-bit image, with the same flags as the other branches.
        DemosaicWorker6 demosaicWorker = new DemosaicWorker6(((BufferedImage) imageData[1]).getRaster(), demosaicAlgorithm, bayerPattern, false, xTransPattern, false);
        IntegrationController.demosaicExecutor.submit(demosaicWorker);
        while (!demosaicWorker.isDone()) {
          try {
            Thread.sleep(1);
          } catch (InterruptedException ie) {
            interruptedException = ie;
          }
          if (isCancelled()) {
            demosaicWorker.cancel(true);
            demosaicWorker = null;
            return null;
          }
        }
        srcDataRaster = null;
        try {
          srcDataRaster = (WritableRaster) demosaicWorker.get();
          imageData[1] = ColorImages.createSrgbImage(srcDataRaster);
        } catch (InterruptedException ie) {
          interruptedException = ie;
          this.cancel(true);
        } catch (ExecutionException ee) {
          WorkerErrorDialog.showWorkerError(ee, new String("DemosaicRaster"));
          this.cancel(true);
        } catch (CancellationException ce) {
          cancellationException = ce;
          this.cancel(true);
        }
        demosaicWorker = null;
        if (isCancelled()) {
          return null;
        }
        srcDataRaster = null;
        if (isCancelled()) {
          return null;
        }
        this.setProgress(83);
        int deBayerWidth = ((BufferedImage) imageData[1]).getWidth() - left - right;
        int deBayerHeight = ((BufferedImage) imageData[1]).getHeight() - top - bottom;
        // Cropping uses the same formula: width - left - right and height - top - bottom.
        imageData[1] = ((BufferedImage) imageData[1]).getSubimage(left, top, deBayerWidth, deBayerHeight);
        imageData[21] = new int[] {deBayerWidth, deBayerHeight};
        imageData[15] = borders;
        if (isCancelled()) {
          return null;
        }
        this.setProgress(84);
        // Channel selection by algorithm index.
        if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[5]) | demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[7]) | demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[9])) {
          imageData = ChannelSelector.extractChannel(imageData, 0);
        } else if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[6])) {
          imageData = ChannelSelector.extractChannel(imageData, 2);
        } else if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[8])) {
          imageData = ChannelSelector.combineChannels(imageData, 1, 2);
        } else if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[11])) {
          imageData = ChannelSelector.toMonochrome(imageData);
        } else if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[12])) {
          imageData = ChannelSelector.extractChannel(imageData, 0);
        } else if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[13])) {
          imageData = ChannelSelector.combineChannels(imageData, 1, 2);
        }
        if (extraSettings != null) {
          ImageNormalizer normalizer = new ImageNormalizer(imageData, (Boolean) extraSettings[3], (Object[][]) extraSettings[0], frameIndex, normalizationMethod, this.neutralizeBackground, false, null, null, 0, 0, 0.0);
          IntegrationController.normalizerExecutor.submit(normalizer);
          while (!normalizer.isDone()) {
            try {
              Thread.sleep(1);
            } catch (InterruptedException ie) {
              interruptedException = ie;
              normalizer.cancel(true);
              normalizer = null;
              return null;
            }
            this.setProgress((int) (84 + (0.02 * normalizer.getProgress())));
          }
          try {
            imageData = (Object[]) normalizer.get();
          } catch (InterruptedException ie) {
            interruptedException = ie;
            this.cancel(true);
          } catch (ExecutionException ee) {
            WorkerErrorDialog.showWorkerError(ee, new String("ImageNormalizer"));
            this.cancel(true);
          } catch (CancellationException ce) {
            cancellationException = ce;
            this.cancel(true);
          }
          normalizer = null;
          if (isCancelled()) {
            return null;
          }
        } else if ((extraSettings == null & this.neutralizeBackground)) {
          BackgroundNeutralizer neutralizer = new BackgroundNeutralizer(imageData);
          IntegrationController.backgroundNeutralizerExecutor.submit(neutralizer);
          while (!neutralizer.isDone()) {
            try {
              Thread.sleep(1);
            } catch (InterruptedException ie) {
              interruptedException = ie;
            }
            if (isCancelled()) {
              neutralizer.cancel(true);
              neutralizer = null;
              return null;
            }
            this.setProgress((int) (84 + (0.02 * neutralizer.getProgress())));
          }
          try {
            imageData = (Object[]) neutralizer.get();
          } catch (InterruptedException ie) {
            interruptedException = ie;
            this.cancel(true);
          } catch (ExecutionException ee) {
            WorkerErrorDialog.showWorkerError(ee, new String("BackgroundNeutralizerWorker"));
            this.cancel(true);
          } catch (CancellationException ce) {
            cancellationException = ce;
            this.cancel(true);
          }
          neutralizer = null;
          if (isCancelled()) {
            return null;
          }
        }
        if (isCancelled()) {
          return null;
        }
        this.setProgress(86);
        if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[0]) ||
            demosaicAlgorithm.equals("H-alpha SulfurII NitrogenII Bayer Drizzle") ||
            demosaicAlgorithm.equals("Oxygen III Bayer Drizzle") ||
            demosaicAlgorithm.equals("Hydrogen Beta Bayer Drizzle") ||
            demosaicAlgorithm.equals("Ha-OIII Mono Bayer Drizzle") ||
            demosaicAlgorithm.equals("Ha-OIII Extract H-alpha Bayer Drizzle") ||
            demosaicAlgorithm.equals("Ha-OIII Extract OxygenIII Bayer Drizzle")
        ) {
          // Hole filling with 3 bands.
          CFAHoleFixer holeFixer = new CFAHoleFixer(bayerPattern, (BufferedImage) imageData[1], bandCount);
          IntegrationController.cfaHoleFixerExecutor.submit(holeFixer);
          while (!holeFixer.isDone()) {
            try {
              Thread.sleep(1);
            } catch (InterruptedException ie) {
              interruptedException = ie;
              holeFixer.cancel(true);
              holeFixer = null;
              return null;
            }
            this.setProgress((int) (86 + (0.01 * holeFixer.getProgress())));
          }
          try {
            imageData[1] = holeFixer.get();
          } catch (InterruptedException ie) {
            interruptedException = ie;
            this.cancel(true);
          } catch (ExecutionException ee) {
            WorkerErrorDialog.showWorkerError(ee, new String("CFAHoleFixxer"));
            this.cancel(true);
          } catch (CancellationException ce) {
            cancellationException = ce;
            this.cancel(true);
          }
          holeFixer = null;
          if (isCancelled()) {
            return null;
          }
          if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[0]) && !seventhOption) {
            CfaImageCreator cfaCreator = new CfaImageCreator((BufferedImage) imageData[1]);
            IntegrationController.cfaImageCreatorExecutor.submit(cfaCreator);
            while (!cfaCreator.isDone()) {
              try {
                Thread.sleep(1);
              } catch (InterruptedException ie) {
                interruptedException = ie;
                cfaCreator.cancel(true);
                cfaCreator = null;
                return null;
              }
              this.setProgress((int) (87 + (0.01 * cfaCreator.getProgress())));
            }
            try {
              imageData[1] = cfaCreator.get();
            } catch (InterruptedException ie) {
              interruptedException = ie;
              this.cancel(true);
            } catch (ExecutionException ee) {
              WorkerErrorDialog.showWorkerError(ee, new String("CFAImageCreator"));
              this.cancel(true);
            } catch (CancellationException ce) {
              cancellationException = ce;
              this.cancel(true);
            }
            cfaCreator = null;
            if (isCancelled()) {
              return null;
            }
          } else if ((demosaicAlgorithm.equals("H-alpha SulfurII NitrogenII Bayer Drizzle") | demosaicAlgorithm.equals("Ha-OIII Extract H-alpha Bayer Drizzle"))) {
            imageData = ChannelSelector.extractChannel(imageData, 0);
          } else if ((demosaicAlgorithm.equals("Oxygen III Bayer Drizzle") | demosaicAlgorithm.equals("Ha-OIII Extract OxygenIII Bayer Drizzle"))) {
            imageData = ChannelSelector.combineChannels(imageData, 1, 2);
          } else if (demosaicAlgorithm.equals("Hydrogen Beta Bayer Drizzle")) {
            imageData = ChannelSelector.extractChannel(imageData, 2);
          } else if (demosaicAlgorithm.equals("Ha-OIII Mono Bayer Drizzle")) {
            imageData = ChannelSelector.toMonochrome(imageData);
          }
        }
        if (isCancelled()) {
          return null;
        }
        this.setProgress(88);
        // Optional alignment.
        if (this.alignFrame && frameTable != null) {
          AlignAndResampleTask alignTask = new AlignAndResampleTask(imageData, frameTable, frameIndex, compositionMode, interpolationKernel, drizzleIntegration, dropSize, drizzleKernel, bayerDrizzle, integrationScale, seventhOption, projectionMethod, compositionSource, useMultiBandBlending, multiBandBlendingPercent, false,
              -1, projectionMatrix, inverseProjectionMatrix);
          IntegrationController.alignResampleExecutor.submit(alignTask);
          while (!alignTask.isDone()) {
            try {
              Thread.sleep(1);
            } catch (InterruptedException ie) {
              interruptedException = ie;
              alignTask.cancel(true);
              alignTask = null;
              return null;
            }
            this.setProgress((int) (88 + (0.11 * alignTask.getProgress())));
          }
          try {
            imageData = (Object[]) alignTask.get();
          } catch (InterruptedException ie) {
            interruptedException = ie;
            this.cancel(true);
          } catch (ExecutionException ee) {
            WorkerErrorDialog.showWorkerError(ee, new String("AlignAndResampler"));
            this.cancel(true);
          } catch (CancellationException ce) {
            cancellationException = ce;
            this.cancel(true);
          }
          alignTask = null;
          if (isCancelled()) {
            return null;
          }
        }
      } else if (fitsBPP == -32) {
        // 32-bit floating-point mosaic data, same stages, but with a measured ceiling.
        int bandCount = new int[] {0, 1, 2}.length;
        WritableRaster srcDataRaster = ((BufferedImage) imageData[1]).getRaster();
        MonochromeCfaConverter cfaConverter = new MonochromeCfaConverter(srcDataRaster, bayerPattern);
        IntegrationController.cfaConverterExecutor.submit(cfaConverter);
        while (!cfaConverter.isDone()) {
          try {
            Thread.sleep(1);
          } catch (InterruptedException ie) {
            interruptedException = ie;
          }
          if (isCancelled()) {
            cfaConverter.cancel(true);
            cfaConverter = null;
            return null;
          }
          this.setProgress((int) (65 + 0.1 * cfaConverter.getProgress()));
        }
        srcDataRaster = null;
        try {
          srcDataRaster = cfaConverter.get();
        } catch (InterruptedException ie) {
          interruptedException = ie;
          this.cancel(true);
        } catch (ExecutionException ee) {
          WorkerErrorDialog.showWorkerError(ee, new String("ConvertMonochromeCFAToThreeBandedRaster"));
          this.cancel(true);
        } catch (CancellationException ce) {
          cancellationException = ce;
          this.cancel(true);
        }
        cfaConverter = null;
        if (isCancelled()) {
          return null;
        }
        imageData[1] = null;
        imageData[1] = ColorImages.createSrgbImage(srcDataRaster);
        srcDataRaster = null;
        imageData[3] = "RGB";
        // Floating-point data has no fixed maximum, so slot 23 is taken from
        // StatisticsUtils.maxPixelValue over the new three-band image.
        imageData[23] = StatisticsUtils.maxPixelValue(imageData);
        if (isCancelled()) {
          return null;
        }
        this.setProgress(75);
        int[] borders = new int[4];
        int left;
        int right;
        int top;
        int bottom;
        if (xTransPattern == false) {
          if (!demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[0])) {
            left = AstroPixelProcessor.bayerBorders[0];
            right = AstroPixelProcessor.bayerBorders[1];
            top = AstroPixelProcessor.bayerBorders[2];
            bottom = AstroPixelProcessor.bayerBorders[3];
          } else {
            if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[4])) {
              left = AstroPixelProcessor.bayerBorders[0] / 2;
              right = AstroPixelProcessor.bayerBorders[1] / 2;
              top = AstroPixelProcessor.bayerBorders[2] / 2;
              bottom = AstroPixelProcessor.bayerBorders[3] / 2;
            } else {
              left = AstroPixelProcessor.bayerBorders[0];
              right = AstroPixelProcessor.bayerBorders[1];
              top = AstroPixelProcessor.bayerBorders[2];
              bottom = AstroPixelProcessor.bayerBorders[3];
            }
          }
        } else {
          if (!demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[0])) {
            left = AstroPixelProcessor.xTransBorders[0];
            right = AstroPixelProcessor.xTransBorders[1];
            top = AstroPixelProcessor.xTransBorders[2];
            bottom = AstroPixelProcessor.xTransBorders[3];
          } else {
            if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[4])) {
              left = AstroPixelProcessor.xTransBorders[0] / 2;
              right = AstroPixelProcessor.xTransBorders[1] / 2;
              top = AstroPixelProcessor.xTransBorders[2] / 2;
              bottom = AstroPixelProcessor.xTransBorders[3] / 2;
            } else {
              left = AstroPixelProcessor.xTransBorders[0];
              right = AstroPixelProcessor.xTransBorders[1];
              top = AstroPixelProcessor.xTransBorders[2];
              bottom = AstroPixelProcessor.xTransBorders[3];
            }
          }
        }
        borders[0] = left;
        borders[1] = right;
        borders[2] = top;
        borders[3] = bottom;
        imageData[15] = borders;
        // Calibration here works on floating-point pixel values.
        if (useBias | useDark | useFlat | useBadPixelMap | coldColumnEnabled | hotColumnEnabled | hotPixelEnabled) {
          CalibrationWorker2 calWrker = new CalibrationWorker2(imageData, biasFile, biasName, darkFile, darkName,
              flatFile, flatName, badPixelMapFile, badPixelMapName, darkScalingEnabled, darkScaleFactors, demosaicAlgorithm,
              (Double) imageData[18], (Double) imageData[17], adaptivePedestal, coldColumnEnabled, coldColumnKappa,
              hotColumnEnabled, hotColumnKappa, hotPixelEnabled, hotPixelKappa, 1.0);
          IntegrationController.calibrationExecutor.submit(calWrker);
          while (!calWrker.isDone()) {
            try {
              Thread.sleep(1);
            } catch (InterruptedException ie) {
              interruptedException = ie;
            }
            if (isCancelled()) {
              calWrker.cancel(true);
              calWrker = null;
              return null;
            }
            this.setProgress((int) (75 + (0.08 * calWrker.getProgress())));
          }
          try {
            calWrker.get();
            if (darkScalingEnabled == true) {
              imageData[42] = calWrker.getScaleFactors();
            }
          } catch (InterruptedException ie) {
            interruptedException = ie;
            this.cancel(true);
          } catch (ExecutionException ee) {
            WorkerErrorDialog.showWorkerError(ee, new String("LightFrameCalibration"));
            this.cancel(true);
          } catch (CancellationException ce) {
            cancellationException = ce;
            this.cancel(true);
          }
          calWrker = null;
          if (isCancelled()) {
            return null;
          }
        }
        ChannelScaleWorker channelScaler = new ChannelScaleWorker(imageData, redBalance, greenBalance, greenBalance, blueBalance);
        IntegrationController.channelScaleExecutor.submit(channelScaler);
        while (!channelScaler.isDone()) {
          try {
            Thread.sleep(1);
          } catch (InterruptedException ie) {
            interruptedException = ie;
          }
          if (isCancelled()) {
            channelScaler.cancel(true);
            channelScaler = null;
            return null;
          }
        }
        try {
          channelScaler.get();
        } catch (InterruptedException ie) {
          interruptedException = ie;
          this.cancel(true);
        } catch (ExecutionException ee) {
          WorkerErrorDialog.showWorkerError(ee, new String("ImageObjectApplyChannelMultiplerWorker"));
          this.cancel(true);
        } catch (CancellationException ce) {
          cancellationException = ce;
          this.cancel(true);
        }
        channelScaler = null;
        if (isCancelled()) {
          return null;
        }
        this.setProgress(83);
        // Demosaic task for the float image.
        DemosaicWorker6 demosaicWorker = new DemosaicWorker6(((BufferedImage) imageData[1]).getRaster(), demosaicAlgorithm, bayerPattern, false, xTransPattern, false);
        IntegrationController.demosaicExecutor.submit(demosaicWorker);
        while (!demosaicWorker.isDone()) {
          try {
            Thread.sleep(1);
          } catch (InterruptedException ie) {
            interruptedException = ie;
          }
          if (isCancelled()) {
            demosaicWorker.cancel(true);
            demosaicWorker = null;
            return null;
          }
        }
        srcDataRaster = null;
        try {
          srcDataRaster = (WritableRaster) demosaicWorker.get();
          imageData[1] = ColorImages.createSrgbImage(srcDataRaster);
        } catch (InterruptedException ie) {
          interruptedException = ie;
          this.cancel(true);
        } catch (ExecutionException ee) {
          WorkerErrorDialog.showWorkerError(ee, new String("DemosaicRaster"));
          this.cancel(true);
        } catch (CancellationException ce) {
          cancellationException = ce;
          this.cancel(true);
        }
        demosaicWorker = null;
        if (isCancelled()) {
          return null;
        }
        srcDataRaster = null;
        if (isCancelled()) {
          return null;
        }
        this.setProgress(83);
        int deBayerWidth = ((BufferedImage) imageData[1]).getWidth() - left - right;
        int deBayerHeight = ((BufferedImage) imageData[1]).getHeight() - top - bottom;
        // Crop and record the new size in slot 21.
        imageData[1] = ((BufferedImage) imageData[1]).getSubimage(left, top, deBayerWidth, deBayerHeight);
        imageData[21] = new int[] {deBayerWidth, deBayerHeight};
        imageData[15] = borders;
        if (isCancelled()) {
          return null;
        }
        this.setProgress(84);
        // Channel selection by algorithm index.
        if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[5]) | demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[7]) | demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[9])) {
          imageData = ChannelSelector.extractChannel(imageData, 0);
        } else if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[6])) {
          imageData = ChannelSelector.extractChannel(imageData, 2);
        } else if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[8])) {
          imageData = ChannelSelector.combineChannels(imageData, 1, 2);
        } else if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[11])) {
          imageData = ChannelSelector.toMonochrome(imageData);
        } else if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[12])) {
          imageData = ChannelSelector.extractChannel(imageData, 0);
        } else if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[13])) {
          imageData = ChannelSelector.combineChannels(imageData, 1, 2);
        }
        if (extraSettings != null) {
          ImageNormalizer normalizer = new ImageNormalizer(imageData, (Boolean) extraSettings[3], (Object[][]) extraSettings[0], frameIndex, normalizationMethod, this.neutralizeBackground, false, null, null, 0, 0, 0.0);
          IntegrationController.normalizerExecutor.submit(normalizer);
          while (!normalizer.isDone()) {
            try {
              Thread.sleep(1);
            } catch (InterruptedException ie) {
              interruptedException = ie;
              normalizer.cancel(true);
              normalizer = null;
              return null;
            }
            this.setProgress((int) (84 + (0.02 * normalizer.getProgress())));
          }
          try {
            imageData = (Object[]) normalizer.get();
          } catch (InterruptedException ie) {
            interruptedException = ie;
            this.cancel(true);
          } catch (ExecutionException ee) {
            WorkerErrorDialog.showWorkerError(ee, new String("ImageNormalizer"));
            this.cancel(true);
          } catch (CancellationException ce) {
            cancellationException = ce;
            this.cancel(true);
          }
          normalizer = null;
          if (isCancelled()) {
            return null;
          }
        } else if ((extraSettings == null & this.neutralizeBackground)) {
          BackgroundNeutralizer neutralizer = new BackgroundNeutralizer(imageData);
          IntegrationController.backgroundNeutralizerExecutor.submit(neutralizer);
          while (!neutralizer.isDone()) {
            try {
              Thread.sleep(1);
            } catch (InterruptedException ie) {
              interruptedException = ie;
            }
            if (isCancelled()) {
              neutralizer.cancel(true);
              neutralizer = null;
              return null;
            }
            this.setProgress((int) (84 + (0.02 * neutralizer.getProgress())));
          }
          try {
            imageData = (Object[]) neutralizer.get();
          } catch (InterruptedException ie) {
            interruptedException = ie;
            this.cancel(true);
          } catch (ExecutionException ee) {
            WorkerErrorDialog.showWorkerError(ee, new String("BackgroundNeutralizerWorker"));
            this.cancel(true);
          } catch (CancellationException ce) {
            cancellationException = ce;
            this.cancel(true);
          }
          neutralizer = null;
          if (isCancelled()) {
            return null;
          }
        }
        if (isCancelled()) {
          return null;
        }
        this.setProgress(86);
        if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[0]) ||
            demosaicAlgorithm.equals("H-alpha SulfurII NitrogenII Bayer Drizzle") ||
            demosaicAlgorithm.equals("Oxygen III Bayer Drizzle") ||
            demosaicAlgorithm.equals("Hydrogen Beta Bayer Drizzle") ||
            demosaicAlgorithm.equals("Ha-OIII Mono Bayer Drizzle") ||
            demosaicAlgorithm.equals("Ha-OIII Extract H-alpha Bayer Drizzle") ||
            demosaicAlgorithm.equals("Ha-OIII Extract OxygenIII Bayer Drizzle")
        ) {
          // Hole filling with 3 bands.
          CFAHoleFixer holeFixer = new CFAHoleFixer(bayerPattern, (BufferedImage) imageData[1], bandCount);
          IntegrationController.cfaHoleFixerExecutor.submit(holeFixer);
          while (!holeFixer.isDone()) {
            try {
              Thread.sleep(1);
            } catch (InterruptedException ie) {
              interruptedException = ie;
              holeFixer.cancel(true);
              holeFixer = null;
              return null;
            }
            this.setProgress((int) (86 + (0.01 * holeFixer.getProgress())));
          }
          try {
            imageData[1] = holeFixer.get();
          } catch (InterruptedException ie) {
            interruptedException = ie;
            this.cancel(true);
          } catch (ExecutionException ee) {
            WorkerErrorDialog.showWorkerError(ee, new String("CFAHoleFixxer"));
            this.cancel(true);
          } catch (CancellationException ce) {
            cancellationException = ce;
            this.cancel(true);
          }
          holeFixer = null;
          if (isCancelled()) {
            return null;
          }
          if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[0]) && !seventhOption) {
            CfaImageCreator cfaCreator = new CfaImageCreator((BufferedImage) imageData[1]);
            IntegrationController.cfaImageCreatorExecutor.submit(cfaCreator);
            while (!cfaCreator.isDone()) {
              try {
                Thread.sleep(1);
              } catch (InterruptedException ie) {
                interruptedException = ie;
                cfaCreator.cancel(true);
                cfaCreator = null;
                return null;
              }
              this.setProgress((int) (87 + (0.01 * cfaCreator.getProgress())));
            }
            try {
              imageData[1] = cfaCreator.get();
            } catch (InterruptedException ie) {
              interruptedException = ie;
              this.cancel(true);
            } catch (ExecutionException ee) {
              WorkerErrorDialog.showWorkerError(ee, new String("CFAImageCreator"));
              this.cancel(true);
            } catch (CancellationException ce) {
              cancellationException = ce;
              this.cancel(true);
            }
            cfaCreator = null;
            if (isCancelled()) {
              return null;
            }
          } else if ((demosaicAlgorithm.equals("H-alpha SulfurII NitrogenII Bayer Drizzle") | demosaicAlgorithm.equals("Ha-OIII Extract H-alpha Bayer Drizzle"))) {
            imageData = ChannelSelector.extractChannel(imageData, 0);
          } else if ((demosaicAlgorithm.equals("Oxygen III Bayer Drizzle") | demosaicAlgorithm.equals("Ha-OIII Extract OxygenIII Bayer Drizzle"))) {
            imageData = ChannelSelector.combineChannels(imageData, 1, 2);
          } else if (demosaicAlgorithm.equals("Hydrogen Beta Bayer Drizzle")) {
            imageData = ChannelSelector.extractChannel(imageData, 2);
          } else if (demosaicAlgorithm.equals("Ha-OIII Mono Bayer Drizzle")) {
            imageData = ChannelSelector.toMonochrome(imageData);
          }
        }
        if (isCancelled()) {
          return null;
        }
        this.setProgress(88);
        // Optional alignment.
        if (this.alignFrame && frameTable != null) {
          AlignAndResampleTask alignTask = new AlignAndResampleTask(imageData, frameTable, frameIndex, compositionMode, interpolationKernel, drizzleIntegration, dropSize, drizzleKernel, bayerDrizzle, integrationScale, seventhOption, projectionMethod, compositionSource, useMultiBandBlending, multiBandBlendingPercent, false,
              -1, projectionMatrix, inverseProjectionMatrix);
          IntegrationController.alignResampleExecutor.submit(alignTask);
          while (!alignTask.isDone()) {
            try {
              Thread.sleep(1);
            } catch (InterruptedException ie) {
              interruptedException = ie;
              alignTask.cancel(true);
              alignTask = null;
              return null;
            }
            this.setProgress((int) (88 + (0.11 * alignTask.getProgress())));
          }
          try {
            imageData = (Object[]) alignTask.get();
          } catch (InterruptedException ie) {
            interruptedException = ie;
            this.cancel(true);
          } catch (ExecutionException ee) {
            WorkerErrorDialog.showWorkerError(ee, new String("AlignAndResampler"));
            this.cancel(true);
          } catch (CancellationException ce) {
            cancellationException = ce;
            this.cancel(true);
          }
          alignTask = null;
          if (isCancelled()) {
            return null;
          }
        }
      } else if (fitsBPP == -64) {
        // 64-bit floating-point mosaic data, handled like the 32-bit float branch.
        int bandCount = new int[] {0, 1, 2}.length;
        WritableRaster srcDataRaster = ((BufferedImage) imageData[1]).getRaster();
        MonochromeCfaConverter cfaConverter = new MonochromeCfaConverter(srcDataRaster, bayerPattern);
        IntegrationController.cfaConverterExecutor.submit(cfaConverter);
        while (!cfaConverter.isDone()) {
          try {
            Thread.sleep(1);
          } catch (InterruptedException ie) {
            interruptedException = ie;
          }
          if (isCancelled()) {
            cfaConverter.cancel(true);
            cfaConverter = null;
            return null;
          }
          this.setProgress((int) (65 + 0.1 * cfaConverter.getProgress()));
        }
        srcDataRaster = null;
        try {
          srcDataRaster = cfaConverter.get();
        } catch (InterruptedException ie) {
          interruptedException = ie;
          this.cancel(true);
        } catch (ExecutionException ee) {
          WorkerErrorDialog.showWorkerError(ee, new String("ConvertMonochromeCFAToThreeBandedRaster"));
          this.cancel(true);
        } catch (CancellationException ce) {
          cancellationException = ce;
          this.cancel(true);
        }
        cfaConverter = null;
        if (isCancelled()) {
          return null;
        }
        imageData[1] = null;
        imageData[1] = ColorImages.createSrgbImage(srcDataRaster);
        srcDataRaster = null;
        imageData[3] = "RGB";
        // Slot 23 is measured from the pixels, as in the other float branch.
        imageData[23] = StatisticsUtils.maxPixelValue(imageData);
        if (isCancelled()) {
          return null;
        }
        this.setProgress(75);
        int[] borders = new int[4];
        int left;
        int right;
        int top;
        int bottom;
        if (xTransPattern == false) {
          if (!demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[0])) {
            left = AstroPixelProcessor.bayerBorders[0];
            right = AstroPixelProcessor.bayerBorders[1];
            top = AstroPixelProcessor.bayerBorders[2];
            bottom = AstroPixelProcessor.bayerBorders[3];
          } else {
            if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[4])) {
              left = AstroPixelProcessor.bayerBorders[0] / 2;
              right = AstroPixelProcessor.bayerBorders[1] / 2;
              top = AstroPixelProcessor.bayerBorders[2] / 2;
              bottom = AstroPixelProcessor.bayerBorders[3] / 2;
            } else {
              left = AstroPixelProcessor.bayerBorders[0];
              right = AstroPixelProcessor.bayerBorders[1];
              top = AstroPixelProcessor.bayerBorders[2];
              bottom = AstroPixelProcessor.bayerBorders[3];
            }
          }
        } else {
          if (!demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[0])) {
            left = AstroPixelProcessor.xTransBorders[0];
            right = AstroPixelProcessor.xTransBorders[1];
            top = AstroPixelProcessor.xTransBorders[2];
            bottom = AstroPixelProcessor.xTransBorders[3];
          } else {
            if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[4])) {
              left = AstroPixelProcessor.xTransBorders[0] / 2;
              right = AstroPixelProcessor.xTransBorders[1] / 2;
              top = AstroPixelProcessor.xTransBorders[2] / 2;
              bottom = AstroPixelProcessor.xTransBorders[3] / 2;
            } else {
              left = AstroPixelProcessor.xTransBorders[0];
              right = AstroPixelProcessor.xTransBorders[1];
              top = AstroPixelProcessor.xTransBorders[2];
              bottom = AstroPixelProcessor.xTransBorders[3];
            }
          }
        }
        borders[0] = left;
        borders[1] = right;
        borders[2] = top;
        borders[3] = bottom;
        imageData[15] = borders;
        // Calibration runs on the double-precision mosaic.
        if (useBias | useDark | useFlat | useBadPixelMap | coldColumnEnabled | hotColumnEnabled | hotPixelEnabled) {
          CalibrationWorker2 calWrker = new CalibrationWorker2(imageData, biasFile, biasName, darkFile, darkName,
              flatFile, flatName, badPixelMapFile, badPixelMapName, darkScalingEnabled, darkScaleFactors, demosaicAlgorithm,
              (Double) imageData[18], (Double) imageData[17], adaptivePedestal, coldColumnEnabled, coldColumnKappa,
              hotColumnEnabled, hotColumnKappa, hotPixelEnabled, hotPixelKappa, 1.0);
          IntegrationController.calibrationExecutor.submit(calWrker);
          while (!calWrker.isDone()) {
            try {
              Thread.sleep(1);
            } catch (InterruptedException ie) {
              interruptedException = ie;
            }
            if (isCancelled()) {
              calWrker.cancel(true);
              calWrker = null;
              return null;
            }
            this.setProgress((int) (75 + (0.08 * calWrker.getProgress())));
          }
          try {
            calWrker.get();
            if (darkScalingEnabled == true) {
              imageData[42] = calWrker.getScaleFactors();
            }
          } catch (InterruptedException ie) {
            interruptedException = ie;
            this.cancel(true);
          } catch (ExecutionException ee) {
            WorkerErrorDialog.showWorkerError(ee, new String("LightFrameCalibration"));
            this.cancel(true);
          } catch (CancellationException ce) {
            cancellationException = ce;
            this.cancel(true);
          }
          calWrker = null;
          if (isCancelled()) {
            return null;
          }
        }
        ChannelScaleWorker channelScaler = new ChannelScaleWorker(imageData, redBalance, greenBalance, greenBalance, blueBalance);
        IntegrationController.channelScaleExecutor.submit(channelScaler);
        while (!channelScaler.isDone()) {
          try {
            Thread.sleep(1);
          } catch (InterruptedException ie) {
            interruptedException = ie;
          }
          if (isCancelled()) {
            channelScaler.cancel(true);
            channelScaler = null;
            return null;
          }
        }
        try {
          channelScaler.get();
        } catch (InterruptedException ie) {
          interruptedException = ie;
          this.cancel(true);
        } catch (ExecutionException ee) {
          WorkerErrorDialog.showWorkerError(ee, new String("ImageObjectApplyChannelMultiplerWorker"));
          this.cancel(true);
        } catch (CancellationException ce) {
          cancellationException = ce;
          this.cancel(true);
        }
        channelScaler = null;
        if (isCancelled()) {
          return null;
        }
        this.setProgress(83);
        // Demosaic task for the 64-bit float image.
        DemosaicWorker6 demosaicWorker = new DemosaicWorker6(((BufferedImage) imageData[1]).getRaster(), demosaicAlgorithm, bayerPattern, false, xTransPattern, false);
        IntegrationController.demosaicExecutor.submit(demosaicWorker);
        while (!demosaicWorker.isDone()) {
          try {
            Thread.sleep(1);
          } catch (InterruptedException ie) {
            interruptedException = ie;
          }
          if (isCancelled()) {
            demosaicWorker.cancel(true);
            demosaicWorker = null;
            return null;
          }
        }
        srcDataRaster = null;
        try {
          srcDataRaster = (WritableRaster) demosaicWorker.get();
          imageData[1] = ColorImages.createSrgbImage(srcDataRaster);
        } catch (InterruptedException ie) {
          interruptedException = ie;
          this.cancel(true);
        } catch (ExecutionException ee) {
          WorkerErrorDialog.showWorkerError(ee, new String("DemosaicRaster"));
          this.cancel(true);
        } catch (CancellationException ce) {
          cancellationException = ce;
          this.cancel(true);
        }
        demosaicWorker = null;
        if (isCancelled()) {
          return null;
        }
        srcDataRaster = null;
        if (isCancelled()) {
          return null;
        }
        this.setProgress(83);
        int deBayerWidth = ((BufferedImage) imageData[1]).getWidth() - left - right;
        int deBayerHeight = ((BufferedImage) imageData[1]).getHeight() - top - bottom;
        // Crop and record the new size.
        imageData[1] = ((BufferedImage) imageData[1]).getSubimage(left, top, deBayerWidth, deBayerHeight);
        imageData[21] = new int[] {deBayerWidth, deBayerHeight};
        imageData[15] = borders;
        if (isCancelled()) {
          return null;
        }
        this.setProgress(84);
        // Channel selection by algorithm index.
        if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[5]) | demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[7]) | demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[9])) {
          imageData = ChannelSelector.extractChannel(imageData, 0);
        } else if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[6])) {
          imageData = ChannelSelector.extractChannel(imageData, 2);
        } else if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[8])) {
          imageData = ChannelSelector.combineChannels(imageData, 1, 2);
        } else if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[11])) {
          imageData = ChannelSelector.toMonochrome(imageData);
        } else if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[12])) {
          imageData = ChannelSelector.extractChannel(imageData, 0);
        } else if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[13])) {
          imageData = ChannelSelector.combineChannels(imageData, 1, 2);
        }
        if (extraSettings != null) {
          ImageNormalizer normalizer = new ImageNormalizer(imageData, (Boolean) extraSettings[3], (Object[][]) extraSettings[0], frameIndex, normalizationMethod, this.neutralizeBackground, false, null, null, 0, 0, 0.0);
          IntegrationController.normalizerExecutor.submit(normalizer);
          while (!normalizer.isDone()) {
            try {
              Thread.sleep(1);
            } catch (InterruptedException ie) {
              interruptedException = ie;
              normalizer.cancel(true);
              normalizer = null;
              return null;
            }
            this.setProgress((int) (84 + (0.02 * normalizer.getProgress())));
          }
          try {
            imageData = (Object[]) normalizer.get();
          } catch (InterruptedException ie) {
            interruptedException = ie;
            this.cancel(true);
          } catch (ExecutionException ee) {
            WorkerErrorDialog.showWorkerError(ee, new String("ImageNormalizer"));
            this.cancel(true);
          } catch (CancellationException ce) {
            cancellationException = ce;
            this.cancel(true);
          }
          normalizer = null;
          if (isCancelled()) {
            return null;
          }
        } else if ((extraSettings == null & this.neutralizeBackground)) {
          BackgroundNeutralizer neutralizer = new BackgroundNeutralizer(imageData);
          IntegrationController.backgroundNeutralizerExecutor.submit(neutralizer);
          while (!neutralizer.isDone()) {
            try {
              Thread.sleep(1);
            } catch (InterruptedException ie) {
              interruptedException = ie;
            }
            if (isCancelled()) {
              neutralizer.cancel(true);
              neutralizer = null;
              return null;
            }
            this.setProgress((int) (84 + (0.02 * neutralizer.getProgress())));
          }
          try {
            imageData = (Object[]) neutralizer.get();
          } catch (InterruptedException ie) {
            interruptedException = ie;
            this.cancel(true);
          } catch (ExecutionException ee) {
            WorkerErrorDialog.showWorkerError(ee, new String("BackgroundNeutralizerWorker"));
            this.cancel(true);
          } catch (CancellationException ce) {
            cancellationException = ce;
            this.cancel(true);
          }
          neutralizer = null;
          if (isCancelled()) {
            return null;
          }
        }
        if (isCancelled()) {
          return null;
        }
        this.setProgress(86);
        if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[0]) ||
            demosaicAlgorithm.equals("H-alpha SulfurII NitrogenII Bayer Drizzle") ||
            demosaicAlgorithm.equals("Oxygen III Bayer Drizzle") ||
            demosaicAlgorithm.equals("Hydrogen Beta Bayer Drizzle") ||
            demosaicAlgorithm.equals("Ha-OIII Mono Bayer Drizzle") ||
            demosaicAlgorithm.equals("Ha-OIII Extract H-alpha Bayer Drizzle") ||
            demosaicAlgorithm.equals("Ha-OIII Extract OxygenIII Bayer Drizzle")
        ) {
          // Hole filling with 3 bands.
          CFAHoleFixer holeFixer = new CFAHoleFixer(bayerPattern, (BufferedImage) imageData[1], bandCount);
          IntegrationController.cfaHoleFixerExecutor.submit(holeFixer);
          while (!holeFixer.isDone()) {
            try {
              Thread.sleep(1);
            } catch (InterruptedException ie) {
              interruptedException = ie;
              holeFixer.cancel(true);
              holeFixer = null;
              return null;
            }
            this.setProgress((int) (86 + (0.01 * holeFixer.getProgress())));
          }
          try {
            imageData[1] = holeFixer.get();
          } catch (InterruptedException ie) {
            interruptedException = ie;
            this.cancel(true);
          } catch (ExecutionException ee) {
            WorkerErrorDialog.showWorkerError(ee, new String("CFAHoleFixxer"));
            this.cancel(true);
          } catch (CancellationException ce) {
            cancellationException = ce;
            this.cancel(true);
          }
          holeFixer = null;
          if (isCancelled()) {
            return null;
          }
          if (demosaicAlgorithm.equals(AstroPixelProcessor.demosaicAlgorithms[0]) && !seventhOption) {
            CfaImageCreator cfaCreator = new CfaImageCreator((BufferedImage) imageData[1]);
            IntegrationController.cfaImageCreatorExecutor.submit(cfaCreator);
            while (!cfaCreator.isDone()) {
              try {
                Thread.sleep(1);
              } catch (InterruptedException ie) {
                interruptedException = ie;
                cfaCreator.cancel(true);
                cfaCreator = null;
                return null;
              }
              this.setProgress((int) (87 + (0.01 * cfaCreator.getProgress())));
            }
            try {
              imageData[1] = cfaCreator.get();
            } catch (InterruptedException ie) {
              interruptedException = ie;
              this.cancel(true);
            } catch (ExecutionException ee) {
              WorkerErrorDialog.showWorkerError(ee, new String("CFAImageCreator"));
              this.cancel(true);
            } catch (CancellationException ce) {
              cancellationException = ce;
              this.cancel(true);
            }
            cfaCreator = null;
            if (isCancelled()) {
              return null;
            }
          } else if ((demosaicAlgorithm.equals("H-alpha SulfurII NitrogenII Bayer Drizzle") | demosaicAlgorithm.equals("Ha-OIII Extract H-alpha Bayer Drizzle"))) {
            imageData = ChannelSelector.extractChannel(imageData, 0);
          } else if ((demosaicAlgorithm.equals("Oxygen III Bayer Drizzle") | demosaicAlgorithm.equals("Ha-OIII Extract OxygenIII Bayer Drizzle"))) {
            imageData = ChannelSelector.combineChannels(imageData, 1, 2);
          } else if (demosaicAlgorithm.equals("Hydrogen Beta Bayer Drizzle")) {
            imageData = ChannelSelector.extractChannel(imageData, 2);
          } else if (demosaicAlgorithm.equals("Ha-OIII Mono Bayer Drizzle")) {
            imageData = ChannelSelector.toMonochrome(imageData);
          }
        }
        if (isCancelled()) {
          return null;
        }
        this.setProgress(88);
        // Optional alignment, the last image stage.
        if (this.alignFrame && frameTable != null) {
          AlignAndResampleTask alignTask = new AlignAndResampleTask(imageData, frameTable, frameIndex, compositionMode, interpolationKernel, drizzleIntegration, dropSize, drizzleKernel, bayerDrizzle, integrationScale, seventhOption, projectionMethod, compositionSource, useMultiBandBlending, multiBandBlendingPercent, false,
              -1, projectionMatrix, inverseProjectionMatrix);
          IntegrationController.alignResampleExecutor.submit(alignTask);
          while (!alignTask.isDone()) {
            try {
              Thread.sleep(1);
            } catch (InterruptedException ie) {
              interruptedException = ie;
              alignTask.cancel(true);
              alignTask = null;
              return null;
            }
            this.setProgress((int) (88 + (0.11 * alignTask.getProgress())));
          }
          try {
            imageData = (Object[]) alignTask.get();
          } catch (InterruptedException ie) {
            interruptedException = ie;
            this.cancel(true);
          } catch (ExecutionException ee) {
            WorkerErrorDialog.showWorkerError(ee, new String("AlignAndResampler"));
            this.cancel(true);
          } catch (CancellationException ce) {
            cancellationException = ce;
            this.cancel(true);
          }
          alignTask = null;
          if (isCancelled()) {
            return null;
          }
        }
      }
    }
    // Slot 16 is set to the source file only when the load finishes without cancellation, so a
    // returned array always carries it.
    imageData[16] = frameFile;
    this.setProgress(100);
    return imageData;
  }

  @Override
  public Object doInBackground() {
    // Runs the whole load in the background call, and the array or null from prepareResult becomes
    // this task's result.
    return this.prepareResult();
  }
}
