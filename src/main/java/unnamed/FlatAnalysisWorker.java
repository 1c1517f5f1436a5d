/*
 * Measures a flat-field frame in the background: doInBackground runs analyse, which reads the
 * image in inputs[1], splits a colour-filter-array frame into three sample groups inside the
 * margins given by inputs[15], or takes each band of any other image whole, and reduces each group
 * with biweightStats to a median and a biweight scale. The result is a two-row Object array,
 * medians in row 0 and scales in row 1. The large double arrays are static fields shared by every
 * instance, reused while their length matches and dropped by clearBuffers. Progress goes through
 * setProgress to propertyChange, and done releases the inputs and reports failures.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Raw SwingWorker, so the result is a plain Object: the Object[][] built by analyse, or null after
 * a cancellation.
 */
public class FlatAnalysisWorker extends SwingWorker implements PropertyChangeListener {

  /**
   * "yes" if the flat image is CFA-based
   */
  protected String cfaFlag;

  /**
   * If the flat image is CFA-based, what is the Bayer pattern?
   */
  protected String bayerPattern;

  /**
   * The actual objects passed to this worker for analysis
   */
  private Object[] inputs;

  // Static buffers that are reused between runs; released by clearBuffers().
  private static double[] deviations = null;
  /**
   * Holds one whole band of the image, width*height values in row-major order (x + y*width); in
   * the per-band path biweightStats also sorts it in place.
   */
  private static double[] samples = null;
  /**
   * First CFA sample group: 8 values per 6x6 tile or 1 per 2x2 block.
   */
  private static double[] greenA = null;
  /**
   * Second CFA sample group: 20 values per 6x6 tile or 2 per 2x2 block.
   */
  private static double[] redBlue = null;
  /**
   * Third CFA sample group: 8 values per 6x6 tile or 1 per 2x2 block.
   */
  private static double[] greenB = null;

  /**
   * Release the shared buffers.
   */
  public static void clearBuffers() {
    // The fields are static, so this affects every instance; the next analyse or biweightStats
    // call allocates fresh arrays.
    deviations = null;
    samples = null;
    greenA = null;
    redBlue = null;
    greenB = null;
  }

  /**
   * analyse expects inputs[1] to be a BufferedImage and, for CFA frames, inputs[15] an int[] of at
   * least four margins; cfaFlag is read with equals, so a null flag throws a NullPointerException
   * in analyse.
   */
  public FlatAnalysisWorker(Object[] inputs, String cfaFlag, String bayerPattern) {
    super();
    this.inputs = inputs;
    this.cfaFlag = cfaFlag;
    this.bayerPattern = bayerPattern;
  }

  /**
   * Update the progress bar when the process associated with this worker
   * updates its progress.
   */
  public void propertyChange(PropertyChangeEvent evt) {
    // Only progress events are used; their new value is the 0–100 integer given to setProgress,
    // copied to the shared IntegrationController.progressBar.
    if ("progress" == evt.getPropertyName()) {
      int progress = (Integer) evt.getNewValue();
      IntegrationController.progressBar.setValue(progress);
    }
  }

  /**
   * Cancellation is checked between steps and after each row of tiles or blocks, returning null at
   * once; progress moves through 5, 10, 15, 20, 25, 50, 95 and 100.
   */
  protected Object[][] analyse() {
    // Compute the actual statistics
    if (isCancelled()) {
      return null;
    }
    setProgress(5);
    int width = ((BufferedImage) inputs[1]).getWidth();
    int height = ((BufferedImage) inputs[1]).getHeight();
    // Only the per-band path uses this pixel count; the CFA paths compute their own.
    int size = width * height;
    if (isCancelled()) {
      return null;
    }
    setProgress(10);
    Object[][] summary;
    // Any cfaFlag other than exactly "yes" takes the per-band path, which ignores bayerPattern and
    // inputs[15].
    if (cfaFlag.equals("yes")) {
      summary = new Object[2][3];

      // Patterns containing "GGGG" or "GBRGGBGR" are read as 6x6 tiles; every other pattern string
      // takes the 2x2 block path.
      if (bayerPattern.contains("GGGG") || bayerPattern.contains("GBRGGBGR")) {

        // X-Trans CFA (6x6 pattern)
        int[] imageLimits = (int[]) inputs[15];
        // Left and top margins are rounded up to a multiple of 6 so each tile starts on the same
        // phase of the pattern: 7 becomes 12 and 14 becomes 18. The right and bottom margins are
        // not rounded.
        int effXOffset = imageLimits[0];
        if (effXOffset % 6 != 0)
          effXOffset += (6 - effXOffset % 6);
        int xShift = imageLimits[1];
        int effYOffset = imageLimits[2];
        if (effYOffset % 6 != 0)
          effYOffset += (6 - effYOffset % 6);
        int yShift = imageLimits[3];
        // Every margin is then raised to at least 12 pixels, two tiles, so even limits of 0 keep
        // 12 pixels off each edge.
        if (effXOffset < 12)
          effXOffset = 12;
        if (xShift < 12)
          xShift = 12;
        if (effYOffset < 12)
          effYOffset = 12;
        if (yShift < 12)
          yShift = 12;

        // Each offset is column + row*width of one pixel inside a 6x6 tile. For each of the three
        // recognised patterns the 36 offsets cover every tile position exactly once; for any other
        // string they all stay 0, so every sample is taken from the tile's top-left pixel.
        int offsetAG11 = 0;
        int offsetAG12 = 0;
        int offsetAG13 = 0;
        int offsetAG14 = 0;
        int offsetAG15 = 0;
        int offsetAG16 = 0;
        int offsetAG21 = 0;
        int offsetAG22 = 0;
        int offsetAG23 = 0;
        int offsetAG24 = 0;
        int offsetAG25 = 0;
        int offsetAG26 = 0;
        int offsetAG31 = 0;
        int offsetAG32 = 0;
        int offsetAG33 = 0;
        int offsetAG34 = 0;
        int offsetAG35 = 0;
        int offsetAG36 = 0;
        int offsetAG41 = 0;
        int offsetAG42 = 0;
        int offsetAG43 = 0;
        int offsetAG44 = 0;
        int offsetAG45 = 0;
        int offsetAG46 = 0;
        int offsetAG51 = 0;
        int offsetAG52 = 0;
        int offsetAG53 = 0;
        int offsetAG54 = 0;
        int offsetAG55 = 0;
        int offsetAG56 = 0;
        int offsetAG61 = 0;
        int offsetAG62 = 0;
        int offsetAG63 = 0;
        int offsetAG64 = 0;
        int offsetAG65 = 0;
        int offsetAG66 = 0;
        if (isCancelled())
          return null;
        setProgress(15);
        if (bayerPattern.equals("RBGGGGBRGGGGRBGG")) {

          // Example: offsetAG11 is column 4 of row 5; with width 6000 it is 4 + 30000 = 30004.
          offsetAG11 = 4 + 5 * width;
          offsetAG12 = 0 + 5 * width;
          offsetAG13 = 1 + 5 * width;
          offsetAG14 = 3 + 5 * width;
          offsetAG15 = 5 + 0 * width;
          offsetAG16 = 2 + 0 * width;

          offsetAG21 = 4 + 1 * width;
          offsetAG22 = 0 + 1 * width;
          offsetAG23 = 1 + 1 * width;
          offsetAG24 = 3 + 1 * width;
          offsetAG25 = 4 + 2 * width;
          offsetAG26 = 0 + 2 * width;

          offsetAG31 = 1 + 2 * width;
          offsetAG32 = 3 + 2 * width;
          offsetAG33 = 5 + 3 * width;
          offsetAG34 = 2 + 3 * width;
          offsetAG35 = 4 + 4 * width;
          offsetAG36 = 0 + 4 * width;

          offsetAG41 = 1 + 4 * width;
          offsetAG42 = 3 + 4 * width;
          offsetAG43 = 2 + 5 * width;
          offsetAG44 = 4 + 0 * width;
          offsetAG45 = 0 + 0 * width;
          offsetAG46 = 2 + 1 * width;

          offsetAG51 = 5 + 2 * width;
          offsetAG52 = 1 + 3 * width;
          offsetAG53 = 3 + 3 * width;
          offsetAG54 = 5 + 4 * width;
          offsetAG55 = 5 + 5 * width;
          offsetAG56 = 1 + 0 * width;

          offsetAG61 = 3 + 0 * width;
          offsetAG62 = 5 + 1 * width;
          offsetAG63 = 2 + 2 * width;
          offsetAG64 = 4 + 3 * width;
          offsetAG65 = 0 + 3 * width;
          offsetAG66 = 2 + 4 * width;
        } else if (bayerPattern.equals("GBRGGBGRBGGRGBRG")) {

          offsetAG11 = 0 + 0 * width;
          offsetAG12 = 2 + 0 * width;
          offsetAG13 = 3 + 0 * width;
          offsetAG14 = 5 + 0 * width;
          offsetAG15 = 1 + 1 * width;
          offsetAG16 = 4 + 1 * width;

          offsetAG21 = 0 + 2 * width;
          offsetAG22 = 2 + 2 * width;
          offsetAG23 = 3 + 2 * width;
          offsetAG24 = 5 + 2 * width;
          offsetAG25 = 0 + 3 * width;
          offsetAG26 = 2 + 3 * width;

          offsetAG31 = 3 + 3 * width;
          offsetAG32 = 5 + 3 * width;
          offsetAG33 = 1 + 4 * width;
          offsetAG34 = 4 + 4 * width;
          offsetAG35 = 0 + 5 * width;
          offsetAG36 = 2 + 5 * width;

          offsetAG41 = 3 + 5 * width;
          offsetAG42 = 5 + 5 * width;
          offsetAG43 = 4 + 0 * width;
          offsetAG44 = 0 + 1 * width;
          offsetAG45 = 2 + 1 * width;
          offsetAG46 = 4 + 2 * width;

          offsetAG51 = 1 + 3 * width;
          offsetAG52 = 3 + 4 * width;
          offsetAG53 = 5 + 4 * width;
          offsetAG54 = 1 + 5 * width;
          offsetAG55 = 1 + 0 * width;
          offsetAG56 = 3 + 1 * width;

          offsetAG61 = 5 + 1 * width;
          offsetAG62 = 1 + 2 * width;
          offsetAG63 = 4 + 3 * width;
          offsetAG64 = 0 + 4 * width;
          offsetAG65 = 2 + 4 * width;
          offsetAG66 = 4 + 5 * width;
        } else if (bayerPattern.equals("GGGGBRGGGGRBGGGG")) {

          offsetAG11 = 4 + 4 * width;
          offsetAG12 = 0 + 4 * width;
          offsetAG13 = 1 + 4 * width;
          offsetAG14 = 3 + 4 * width;
          offsetAG15 = 5 + 5 * width;
          offsetAG16 = 2 + 5 * width;

          offsetAG21 = 4 + 0 * width;
          offsetAG22 = 0 + 0 * width;
          offsetAG23 = 1 + 0 * width;
          offsetAG24 = 3 + 0 * width;
          offsetAG25 = 4 + 1 * width;
          offsetAG26 = 0 + 1 * width;

          offsetAG31 = 1 + 1 * width;
          offsetAG32 = 3 + 1 * width;
          offsetAG33 = 5 + 2 * width;
          offsetAG34 = 2 + 2 * width;
          offsetAG35 = 4 + 3 * width;
          offsetAG36 = 0 + 3 * width;

          offsetAG41 = 1 + 3 * width;
          offsetAG42 = 3 + 3 * width;
          offsetAG43 = 2 + 4 * width;
          offsetAG44 = 4 + 5 * width;
          offsetAG45 = 0 + 5 * width;
          offsetAG46 = 2 + 0 * width;

          offsetAG51 = 5 + 1 * width;
          offsetAG52 = 1 + 2 * width;
          offsetAG53 = 3 + 2 * width;
          offsetAG54 = 5 + 3 * width;
          offsetAG55 = 5 + 4 * width;
          offsetAG56 = 1 + 5 * width;

          offsetAG61 = 3 + 5 * width;
          offsetAG62 = 5 + 0 * width;
          offsetAG63 = 2 + 1 * width;
          offsetAG64 = 4 + 2 * width;
          offsetAG65 = 0 + 2 * width;
          offsetAG66 = 2 + 3 * width;
        }
        if (isCancelled())
          return null;
        setProgress(20);
        int linearSize = width * height;
        // Reallocated only when the pixel count changes, so frames of the same size reuse one
        // array.
        if (samples == null)
          samples = new double[linearSize];
        else if (samples.length != linearSize) {
          samples = null;
          samples = new double[linearSize];
        }
        ((BufferedImage) inputs[1]).getRaster().getSamples(0, 0, width, height, 0, samples);
        // j adds whole rows of width, so effWidth counts rows and effHeight counts columns.
        // Example: height 4000 with margins 12 and 12 gives 3976 rows.
        int effWidth = height - effYOffset - yShift;
        int effHeight = width - effXOffset - xShift;
        int myWidth = effWidth;
        // Rounded down to a multiple of 6 so only whole tiles are read: 3976 becomes 3972.
        if (effWidth % 6 != 0)
          myWidth -= myWidth % 6;
        int myHeight = effHeight;
        if (myHeight % 6 != 0)
          myHeight -= myHeight % 6;
        // Each tile's 36 pixels split 8 + 20 + 8 across the three groups. Example: 120 rows by 180
        // columns is 600 tiles, giving 4800, 12000 and 4800 values; both sides are multiples of 6,
        // so dividing by 36 leaves no remainder.
        int size1 = myHeight * myWidth / 36 * 8;
        int size2 = myHeight * myWidth / 36 * 20;
        if (greenA == null)
          greenA = new double[size1];
        else if (greenA.length != size1) {
          greenA = null;
          greenA = new double[size1];
        }
        if (redBlue == null)
          redBlue = new double[size2];
        else if (redBlue.length != size2) {
          redBlue = null;
          redBlue = new double[size2];
        }
        if (greenB == null)
          greenB = new double[size1];
        else if (greenB.length != size1) {
          greenB = null;
          greenB = new double[size1];
        }
        if (isCancelled())
          return null;
        setProgress(25);
        int counter = 0;
        // j steps down the rows and k across the columns, 6 at a time; tempK is the index of the
        // tile's top-left pixel, and counter numbers the tiles row by row.
        for (int j = 0; j < myWidth; j += 6) {
          int tempJ = (j + effYOffset) * width;
          for (int k = 0; k < myHeight; k += 6) {
            int tempK = tempJ + k + effXOffset;
            int idx1 = tempK + offsetAG11;
            int idx2 = tempK + offsetAG12;
            int idx3 = tempK + offsetAG13;
            int idx4 = tempK + offsetAG14;
            int idx5 = tempK + offsetAG15;
            int idx6 = tempK + offsetAG16;
            int idx7 = tempK + offsetAG21;
            int idx8 = tempK + offsetAG22;
            int idx9 = tempK + offsetAG23;
            int idx10 = tempK + offsetAG24;
            int idx11 = tempK + offsetAG25;
            int idx12 = tempK + offsetAG26;
            int idx13 = tempK + offsetAG31;
            int idx14 = tempK + offsetAG32;
            int idx15 = tempK + offsetAG33;
            int idx16 = tempK + offsetAG34;
            int idx17 = tempK + offsetAG35;
            int idx18 = tempK + offsetAG36;
            int idx19 = tempK + offsetAG41;
            int idx20 = tempK + offsetAG42;
            int idx21 = tempK + offsetAG43;
            int idx22 = tempK + offsetAG44;
            int idx23 = tempK + offsetAG45;
            int idx24 = tempK + offsetAG46;
            int idx25 = tempK + offsetAG51;
            int idx26 = tempK + offsetAG52;
            int idx27 = tempK + offsetAG53;
            int idx28 = tempK + offsetAG54;
            int idx29 = tempK + offsetAG55;
            int idx30 = tempK + offsetAG56;
            int idx31 = tempK + offsetAG61;
            int idx32 = tempK + offsetAG62;
            int idx33 = tempK + offsetAG63;
            int idx34 = tempK + offsetAG64;
            int idx35 = tempK + offsetAG65;
            int idx36 = tempK + offsetAG66;

            // Tile positions 21–28 go to greenA, 1–20 to redBlue and 29–36 to greenB, each at
            // counter times its per-tile count, so the three arrays fill exactly.
            greenA[8 * counter] = samples[idx21];
            greenA[8 * counter + 1] = samples[idx22];
            greenA[8 * counter + 2] = samples[idx23];
            greenA[8 * counter + 3] = samples[idx24];
            greenA[8 * counter + 4] = samples[idx25];
            greenA[8 * counter + 5] = samples[idx26];
            greenA[8 * counter + 6] = samples[idx27];
            greenA[8 * counter + 7] = samples[idx28];

            redBlue[20 * counter] = samples[idx1];
            redBlue[20 * counter + 1] = samples[idx2];
            redBlue[20 * counter + 2] = samples[idx3];
            redBlue[20 * counter + 3] = samples[idx4];
            redBlue[20 * counter + 4] = samples[idx5];
            redBlue[20 * counter + 5] = samples[idx6];
            redBlue[20 * counter + 6] = samples[idx7];
            redBlue[20 * counter + 7] = samples[idx8];
            redBlue[20 * counter + 8] = samples[idx9];
            redBlue[20 * counter + 9] = samples[idx10];
            redBlue[20 * counter + 10] = samples[idx11];
            redBlue[20 * counter + 11] = samples[idx12];
            redBlue[20 * counter + 12] = samples[idx13];
            redBlue[20 * counter + 13] = samples[idx14];
            redBlue[20 * counter + 14] = samples[idx15];
            redBlue[20 * counter + 15] = samples[idx16];
            redBlue[20 * counter + 16] = samples[idx17];
            redBlue[20 * counter + 17] = samples[idx18];
            redBlue[20 * counter + 18] = samples[idx19];
            redBlue[20 * counter + 19] = samples[idx20];

            greenB[8 * counter] = samples[idx29];
            greenB[8 * counter + 1] = samples[idx30];
            greenB[8 * counter + 2] = samples[idx31];
            greenB[8 * counter + 3] = samples[idx32];
            greenB[8 * counter + 4] = samples[idx33];
            greenB[8 * counter + 5] = samples[idx34];
            greenB[8 * counter + 6] = samples[idx35];
            greenB[8 * counter + 7] = samples[idx36];

            ++counter;
          }
          if (isCancelled())
            return null;
        }
      } else {

        // 2x2 Bayer CFA

        int[] imageLimits = (int[]) inputs[15];
        // Left and top margins are rounded up to even so each block starts on the same pattern
        // phase (3 becomes 4, 5 becomes 6), and then every margin is raised to at least 4.
        int effXOffset = imageLimits[0];
        if (effXOffset % 2 != 0)
          effXOffset += (2 - effXOffset % 2);
        int xShift = imageLimits[1];
        int effYOffset = imageLimits[2];
        if (effYOffset % 2 != 0)
          effYOffset += (2 - effYOffset % 2);
        int yShift = imageLimits[3];
        if (effXOffset < 4)
          effXOffset = 4;
        if (xShift < 4)
          xShift = 4;
        if (effYOffset < 4)
          effYOffset = 4;
        if (yShift < 4)
          yShift = 4;
        // Offsets inside a 2x2 block: 0 is top-left, 1 top-right, width bottom-left and width+1
        // bottom-right. An unrecognised pattern leaves all four at 0, so every sample comes from
        // the block's top-left pixel.
        int offsetLowerRef1 = 0;
        int offsetRed = 0;
        int offsetBlue = 0;
        int offsetLowerRef2 = 0;
        if (isCancelled())
          return null;
        setProgress(15);
        // Trace for RGGB: the top-left pixel (offsetRed) goes to greenA, top-right then
        // bottom-left to redBlue, and bottom-right (offsetBlue) to greenB.
        if (bayerPattern.equals("RGGB")) {
          offsetLowerRef1 = width;
          offsetLowerRef2 = 1;
          offsetRed = 0;
          offsetBlue = width + 1;
        } else if (bayerPattern.equals("GBRG")) {
          offsetLowerRef1 = 0;
          offsetLowerRef2 = width + 1;
          offsetRed = width;
          offsetBlue = 1;
        } else if (bayerPattern.equals("BGGR")) {
          offsetLowerRef1 = 1;
          offsetLowerRef2 = width;
          offsetRed = width + 1;
          offsetBlue = 0;
        } else if (bayerPattern.equals("GRBG")) {
          offsetLowerRef1 = width + 1;
          offsetLowerRef2 = 0;
          offsetRed = 1;
          offsetBlue = width;
        }
        if (isCancelled())
          return null;
        setProgress(20);
        int linearSize = width * height;
        if (samples == null)
          samples = new double[linearSize];
        else if (samples.length != linearSize) {
          samples = null;
          samples = new double[linearSize];
        }
        ((BufferedImage) inputs[1]).getRaster().getSamples(0, 0, width, height, 0, samples);
        // As in the 6x6 path, myWidth counts rows and myHeight counts columns; each is rounded
        // down to even so only whole blocks are read.
        int myWidth = height - effYOffset - yShift;
        int myHeight = width - effXOffset - xShift;
        int myWidth00 = myWidth;
        if (myWidth00 % 2 != 0)
          --myWidth00;
        int myHeight00 = myHeight;
        if (myHeight00 % 2 != 0)
          --myHeight00;
        // Example: 100 rows by 150 columns is 3750 blocks, so greenA and greenB hold 3750 values
        // and redBlue holds 7500.
        int blockCount = myWidth00 * myHeight00 / 4;
        if (greenA == null)
          greenA = new double[blockCount];
        else if (greenA.length != blockCount) {
          greenA = null;
          greenA = new double[blockCount];
        }
        if (redBlue == null)
          redBlue = new double[2 * blockCount];
        else if (redBlue.length != 2 * blockCount) {
          redBlue = null;
          redBlue = new double[2 * blockCount];
        }
        if (greenB == null)
          greenB = new double[blockCount];
        else if (greenB.length != blockCount) {
          greenB = null;
          greenB = new double[blockCount];
        }
        if (isCancelled())
          return null;
        setProgress(25);
        int counter = 0;
        for (int j = 0; j < myWidth00; j += 2) {
          int tempJ = (j + effYOffset) * width;
          // Each block adds one value to greenA and greenB and two to redBlue, so counter reaches
          // blockCount exactly.
          for (int k = 0; k < myHeight00; k += 2) {
            int tempK = tempJ + k + effXOffset;
            int idx1 = tempK + offsetRed;
            int idx2 = tempK + offsetLowerRef2;
            int idx3 = tempK + offsetLowerRef1;
            int idx4 = tempK + offsetBlue;
            greenA[counter] = samples[idx1];
            redBlue[2 * counter] = samples[idx2];
            redBlue[2 * counter + 1] = samples[idx3];
            greenB[counter] = samples[idx4];
            ++counter;
          }
          if (isCancelled())
            return null;
        }
      }
      if (isCancelled())
        return null;
      // biweightStats sorts each group in place; columns 0, 1 and 2 hold greenA, redBlue and
      // greenB.
      setProgress(50);
      double[] stats = biweightStats(greenA);
      summary[0][0] = stats[0];
      summary[1][0] = stats[1];
      stats = biweightStats(redBlue);
      summary[0][1] = stats[0];
      summary[1][1] = stats[1];
      stats = biweightStats(greenB);
      summary[0][2] = stats[0];
      summary[1][2] = stats[1];
      if (isCancelled())
        return null;
      setProgress(95);
    } else {
      if (isCancelled())
        return null;
      setProgress(15);
      // No margins apply here: every band is read over the whole image into the one samples array.
      // biweightStats sorts it, and the next getSamples overwrites it, so each band is measured on
      // its own.
      int bands = ((BufferedImage) inputs[1]).getRaster().getNumBands();
      summary = new Object[2][bands];
      if (samples == null)
        samples = new double[size];
      else if (samples.length != size) {
        samples = null;
        samples = new double[size];
      }
      for (int i = 0; i < bands; i++) {
        ((BufferedImage) inputs[1]).getRaster().getSamples(0, 0, width, height, i, samples);
        double[] stats = biweightStats(samples);
        summary[0][i] = stats[0];
        summary[1][i] = stats[1];
        if (isCancelled())
          return null;
      }
      if (isCancelled())
        return null;
      setProgress(95);
    }
    if (isCancelled())
      return null;
    setProgress(100);
    return summary;
  }

  /**
   * Compute the median and the biweight scale of the values. The input array
   * is sorted in place.
   * 
   * @param input - the values to be analysed
   * 
   */
  public static double[] biweightStats(double[] input) {
    // The caller's array is reordered, and the median and MAD below rely on this sort.
    Arrays.sort(input);
    double median = 0;
    int size = input.length;
    // For an even length the two middle entries are averaged (length 4: num 1, average of input[1]
    // and input[2]); for an odd length the middle one is taken (length 5: input[2]). An empty
    // array leaves the median at 0.
    if (size >= 2) {
      if ((size & 1) == 0) {
        int num = (size - 1) / 2;
        median = (input[num] + input[num + 1]) / 2;
      } else {
        int num = (size - 1) / 2;
        median = input[num];
      }
    } else if (size == 2)
      median = (input[0] + input[1]) / 2;
    else if (size == 1)
      median = input[0];
    // MAD is the median of the absolute deviations from the median, built in the static deviations
    // buffer, which is reallocated only when the length changes; an empty input gives 0.
    double mad = 0;
    if (size == 0)
      mad = 0;
    else {
      if (deviations == null)
        deviations = new double[size];
      else if (deviations.length != size) {
        deviations = null;
        deviations = new double[size];
      }
      for (int i = 0; i < size; i++)
        deviations[i] = Math.abs(input[i] - median);
      Arrays.sort(deviations);
      if (size >= 2) {
        if ((size & 1) == 0) {
          int num = (size - 1) / 2;
          mad = (deviations[num] + deviations[num + 1]) / 2;
        } else {
          int num = (size - 1) / 2;
          mad = deviations[num];
        }
      } else if (size == 2)
        mad = (deviations[0] + deviations[1]) / 2;
      else if (size == 1)
        mad = deviations[0];
    }
    int numPixels = size;
    double numerator = 0;
    double denominator = 0;
    double y = 0;
    // Each value is scaled as u = (x − median) / (9·MAD); values with |u| ≥ 1 get weight 0, and
    // the rest add (x − M)²(1 − u²)⁴ to the numerator and (1 − u²)(1 − 5u²) to the denominator.
    for (int i = 0; i < numPixels; i++) {
      y = (input[i] - median) / (9 * mad);
      double u2 = y * y;
      double omu2 = 1 - u2;
      double omut2 = 1 - 5 * u2;
      double test = 0;
      if (Math.abs(y) < 1)
        test = 1;
      numerator += test * (input[i] - median) * (input[i] - median) * omu2 * omu2 * omu2 * omu2;
      denominator += test * omu2 * omut2;
    }
    // Scale = sqrt(n · numerator) / |denominator|, squaring the denominator under the root.
    denominator *= denominator;
    double stdDev = Math.sqrt(numPixels * numerator / denominator);
    double array[] = new double[2];
    array[0] = median;
    array[1] = stdDev;
    // An empty input gives 0/0, and a MAD of 0 makes every term NaN (0/0 or 0 times infinity);
    // both cases report a scale of 0.
    if (Double.isNaN(array[1]))
      array[1] = 0;
    return array;
  }

  /**
   * Release the inputs and report any exception thrown by the analysis.
   */
  public void done() {
    // Runs on the event thread after doInBackground; fields are released before get(). A cancelled
    // run is ignored, and an exception thrown by analyse is shown through WorkerErrorDialog under
    // the label "AnalyseFlatTask".
    inputs = null;
    cfaFlag = null;
    bayerPattern = null;
    try {
      get();
    } catch (InterruptedException ignore) {
    } catch (ExecutionException e) {
      WorkerErrorDialog.showWorkerError(e, new String("AnalyseFlatTask"));
    } catch (CancellationException ignore) {
    }
  }

  @Override
  protected Object doInBackground() {
    // Runs off the event thread; the result is picked up by get() in done.
    return analyse();
  }
}
