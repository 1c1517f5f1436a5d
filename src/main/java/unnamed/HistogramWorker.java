/*
 * Runs a row band of the shared seed-and-floodFill labelling over cellMask, cellIds and
 * owner.hits. Each region of acceptable size adds one count through countLevel to a bucket of
 * owner.levelHistogram. No region is rejected here for being faint: every size-accepted region
 * keeps its labels and mask bits. Bands run by several workers share the arrays and the counter,
 * and each instance scans once because pixels is nulled at the end.
 */
package unnamed;

import java.util.ArrayList;

import javax.swing.SwingWorker;

import com.dalrivio.astropixelprocessor.ConsolePanel;

/**
 * Labels connected mask regions and builds the owner's level histogram from each accepted region's
 * normalised flux. Regions that fail the size test are erased from both cellIds and cellMask.
 */
class HistogramWorker extends SwingWorker<Void, Void> {
  /**
   * Offsets labelled for the current region, seed first; emptied after each region.
   */
  private ArrayList<Integer> pixels = new ArrayList<Integer>();
  private int regionSize;
  private int startRow,  endRow;

  final IdentifyStarsWorker owner;

  public HistogramWorker(IdentifyStarsWorker iow, int startRow, int endRow) {
    super();
    this.owner = iow;
    this.startRow = startRow;
    this.endRow = endRow;

  }

  @Override
  protected Void doInBackground() {
    return scanRegions();
  }
  protected Void scanRegions() {

    for (int y = startRow; y < endRow; y++) {

      int rowOffset = owner.context.width * y;

      for (int x = owner.context.edgeMargin; x < (owner.context.width - owner.context.edgeMargin); x++) {

        int offset = x + rowOffset;

        if (StarAnalyzer.cellMask[offset] != 0 && StarAnalyzer.cellIds[offset] == 0) {
          int currentId = owner.hits.incrementAndGet();
          StarAnalyzer.cellIds[offset] = currentId;
          pixels.add(offset);

          boolean stackOverflowException = false;
          regionSize = 0;
          try {
            floodFill(offset, x, y, currentId);
          } catch (StackOverflowError err) {
            ConsolePanel.writeLine("3) ANALYSE STARS: " + owner.context.label + ": identifying star candidates: StackOverflowError probably due to large very bright structure in the data... ");
            stackOverflowException = true;
          }

          int pixelsSize = pixels.size();
          int maxRegion = 2000;

          float flux;
          // regionSize counts neighbours only, so a region passes with boxHalf to 1999 neighbours.
          if (regionSize >= owner.context.boxHalf && regionSize < maxRegion && !stackOverflowException) {

            flux = 0;
            for (int i = 0; i < pixelsSize; i++) {
              int index = pixels.get(i).intValue();
              flux += StarAnalyzer.modelBuffer[index];
            }

            // The summed model values are divided by peakScale before bucketing.
            flux = flux / owner.context.peakScale;
            //flux is normalized
            int level = (int) Math.floor((float) 10 * (flux));

            // The bucket is ten times the normalised flux, rounded down, so 0.37 falls in bucket 3
            // and 2.5 in bucket 25. Anything past the last bucket is counted in the last one.
            if (level > (owner.levelHistogram.length - 1)) {
              level = owner.levelHistogram.length - 1;
            }
            owner.countLevel(level);

          } else {
            // Failing regions leave both arrays and return their id, so they are never seeded
            // again and the next seed may reuse the number.
            for (int i = 0; i < pixelsSize; i++) {
              int index = pixels.get(i).intValue();
              StarAnalyzer.cellIds[index] = 0;
              StarAnalyzer.cellMask[index] = 0;
            }
            owner.hits.decrementAndGet();
          }
          pixels.clear();

        }
      }
      // Cancellation is seen only between rows.
      if (this.isCancelled()) {
        return null;
      }
    }
    pixels = null;

    return null;
  }

  // labels the 4-connected masked neighbours of offset, stopping once the region exceeds 2000 pixels
  private void floodFill(int offset, int x, int y, int label) {

    // The cap is tested only on entry, so regionSize can end above 2001; such regions fail the
    // size test in scanRegions.
    if (regionSize > 2000) {
      return;
    }

    int neighborOffset;

    neighborOffset = offset - owner.context.width;
    if (StarAnalyzer.cellMask[neighborOffset] != 0 && StarAnalyzer.cellIds[neighborOffset] == 0) {
      regionSize++;
      pixels.add(neighborOffset);
      StarAnalyzer.cellIds[neighborOffset] = label;
      floodFill(neighborOffset, x, y - 1, label);
    }

    neighborOffset = offset - 1;
    if (StarAnalyzer.cellMask[neighborOffset] != 0 && StarAnalyzer.cellIds[neighborOffset] == 0) {
      regionSize++;
      pixels.add(neighborOffset);
      StarAnalyzer.cellIds[neighborOffset] = label;
      floodFill(neighborOffset, x - 1, y, label);
    }

    neighborOffset = offset + 1;
    if (StarAnalyzer.cellMask[neighborOffset] != 0 && StarAnalyzer.cellIds[neighborOffset] == 0) {
      regionSize++;
      pixels.add(neighborOffset);
      StarAnalyzer.cellIds[neighborOffset] = label;
      floodFill(neighborOffset, x + 1, y, label);
    }

    neighborOffset = offset + owner.context.width;
    if (StarAnalyzer.cellMask[neighborOffset] != 0 && StarAnalyzer.cellIds[neighborOffset] == 0) {
      regionSize++;
      pixels.add(neighborOffset);
      StarAnalyzer.cellIds[neighborOffset] = label;
      floodFill(neighborOffset, x, y + 1, label);
    }
  }

}
