/*
 * Runs a row band of the same seed-and-floodFill labelling as the candidate scan, over the shared
 * cellMask, cellIds and owner.hits, but judges each region by its summed modelBuffer flux against
 * a fixed threshold. Rejected regions lose both their labels and their mask bits, and their id
 * goes back to the counter; kept regions keep both. The list of recorded offsets makes the
 * clearing exact, including after a StackOverflowError.
 */
package unnamed;

import java.util.ArrayList;

import javax.swing.SwingWorker;

import com.dalrivio.astropixelprocessor.ConsolePanel;

/**
 * Labels connected mask regions like the candidate scan, but rejects them by summed flux. Rejected
 * pixels are also removed from cellMask, so they can never seed another region.
 */
class FluxThresholdWorker extends SwingWorker<Void, Void> {
  /**
   * Offsets labelled for the current region, seed first; emptied after each decision.
   */
  private ArrayList<Integer> pixels = new ArrayList<Integer>();
  private int regionSize;
  private int startRow,  endRow;
  /**
   * Compared with the summed, unnormalised flux of a region.
   */
  private float threshold;

  final IdentifyStarsWorker owner;

  public FluxThresholdWorker(IdentifyStarsWorker iow, int startRow, int endRow, float threshold) {
    super();
    this.owner = iow;
    this.startRow = startRow;
    this.endRow = endRow;
    this.threshold = threshold;

  }

  @Override
  protected Void doInBackground() {
    return scanRegions();
  }
  protected Void scanRegions() {

    for (int y = startRow; y < endRow; y++) {
      int rowOffset = owner.context.width * y;

      // Columns inside edgeMargin are never seeds, though floodFill may reach them.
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

          // boxHalf is compared with the neighbour count, which is the region size minus one.
          if (regionSize >= owner.context.boxHalf && regionSize < maxRegion && !stackOverflowException) {

            flux = 0;
            for (int i = 0; i < pixelsSize; i++) {
              int index = pixels.get(i).intValue();
              // The flux is the raw sum of modelBuffer over the region, not a mean, so a threshold
              // written for a single pixel would be far too low.
              flux += StarAnalyzer.modelBuffer[index];
            }

            // Example: five pixels of 0.2 give a flux of 1.0, which a threshold of 1.5 rejects and
            // a threshold of 1.0 keeps.
            if (flux < threshold) {
              for (int i = 0; i < pixelsSize; i++) {
                int index = pixels.get(i).intValue();
                StarAnalyzer.cellIds[index] = 0;
                StarAnalyzer.cellMask[index] = 0;
              }
              // The rejected id is returned to the counter, so the next seed may get the same
              // number.
              owner.hits.decrementAndGet();
            }

          } else {
            // Regions that are too small, have 2000 or more neighbours, or overflowed the stack
            // are cleared the same way, without measuring flux.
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
      // Checked once per row, so cancellation takes effect at a row boundary.
      if (this.isCancelled()) {
        return null;
      }
    }
    // Nulling the list means an instance scans only once.
    pixels = null;

    return null;
  }

  // labels the 4-connected masked neighbours of offset, stopping once the region exceeds 2000 pixels
  private void floodFill(int offset, int x, int y, int label) {

    // Checked only on entry, so pending frames still label their remaining neighbours and
    // regionSize can pass 2001; the caller rejects anything from 2000 up.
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
