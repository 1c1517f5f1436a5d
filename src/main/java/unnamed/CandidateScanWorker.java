/*
 * Runs one row band of a connected-region pass over the static StarAnalyzer arrays. Each
 * unlabelled masked pixel seeds a recursive 4-connected floodFill, which writes a fresh id into
 * cellIds and records every labelled offset in pixels. scanRegions then keeps or rejects the
 * region, and a rejection zeroes cellIds for exactly the recorded offsets and hands the id back to
 * owner.hits. Bands run by several workers share cellIds, cellMask and hits, and an instance scans
 * only once because pixels is nulled at the end.
 */
package unnamed;

import java.util.ArrayList;

import javax.swing.SwingWorker;

import com.dalrivio.astropixelprocessor.ConsolePanel;

/**
 * Scans rows [startRow, endRow) for unlabelled mask pixels, grows each into a 4-connected region
 * and keeps or clears its label depending on region size and mean brightness. Labels come from the
 * shared owner.hits, so several workers can split the rows between them.
 */
class CandidateScanWorker extends SwingWorker<Void, Void> {
  /**
   * Offsets labelled for the current region, seed first; its size is regionSize plus one, and it
   * is emptied after each decision.
   */
  private ArrayList<Integer> pixels = new ArrayList<Integer>();
  /**
   * Neighbours added by floodFill, not counting the seed; reset before every fill.
   */
  private int regionSize;
  private int startRow,  endRow;
  /**
   * When set, a single size-and-brightness rule replaces the separate colour and mono rules.
   */
  private boolean strict;

  final IdentifyStarsWorker owner;

  public CandidateScanWorker(IdentifyStarsWorker iow, int startRow, int endRow, boolean strict) {
    super();
    this.owner = iow;
    this.startRow = startRow;
    this.endRow = endRow;
    this.strict = strict;

  }

  @Override
  protected Void doInBackground() {
    return scanRegions();
  }
  protected Void scanRegions() {

    float gain = 0;
    for (int y = startRow; y < endRow; y++) {

      int rowOffset = owner.context.width * y;

      // Columns inside edgeMargin are never seeds, though floodFill may label them when a region
      // reaches them.
      for (int x = owner.context.edgeMargin; x < (owner.context.width - owner.context.edgeMargin); x++) {

        int offset = x + rowOffset;

        if (StarAnalyzer.cellMask[offset] != 0 && StarAnalyzer.cellIds[offset] == 0) {
          // Ids come from the counter shared by all bands; a rejection decrements it, so the next
          // seed may get the same number again.
          int currentId = owner.hits.incrementAndGet();
          StarAnalyzer.cellIds[offset] = currentId;
          pixels.add(offset);

          // A StackOverflowError leaves the region partly labelled; the flag forces it into a
          // rejection branch, which clears every offset recorded so far.
          boolean stackOverflowException = false;
          regionSize = 0;
          try {
            floodFill(offset, x, y, currentId);
          } catch (StackOverflowError err) {
            ConsolePanel.writeLine("3) ANALYSE STARS: " + owner.context.label + ": identifying star candidates: StackOverflowError probably due to large very bright structure in the data... ");
            stackOverflowException = true;
          }
          
          int pixelsSize = pixels.size();

          if (!strict) {
            if (owner.context.isColor) {
              // Colour data needs 10 to 1999 neighbours, and the 9 largest model values are
              // dropped before averaging: with regionSize 10, pixelsSize is 11 and the mean covers
              // the 2 smallest values.
              if (regionSize >= 10 && regionSize < 2000 && !stackOverflowException) {
                float[] buff = new float[pixelsSize];
                for (int j = 0; j < pixelsSize; j++) {
                  int index = pixels.get(j);
                  buff[j] = StarAnalyzer.modelBuffer[index];
                }
                java.util.Arrays.sort(buff);
                gain = 0;
                for (int j = 0; j < pixelsSize - 9; j++) {
                  gain += buff[j];
                }
                gain = gain / (pixelsSize - 9);
                // Dividing by peakScale puts the trimmed mean on the scale of defaultRadius, the
                // cut-off below which the region counts as too faint.
                gain = gain / owner.context.peakScale;
                if (gain < owner.context.defaultRadius) {
                  for (int j = 0; j < pixelsSize; j++) {
                    int index = pixels.get(j);
                    StarAnalyzer.cellIds[index] = 0;
                  }
                  // Decrementing keeps hits equal to the number of regions kept.
                  owner.hits.decrementAndGet();
                } else {
                  // A kept region keeps its labels, and countSize receives its pixel count
                  // including the seed.
                  int label = pixels.size();
                  owner.countSize(label);
                }
              } else {
                // Too small, too large or overflowed. Only cellIds is cleared, so these pixels
                // stay in cellMask and a later scan position inside the same region seeds and
                // measures it again.
                for (int j = 0; j < pixelsSize; j++) {
                  int index = pixels.get(j);
                  StarAnalyzer.cellIds[index] = 0;

                }
                owner.hits.decrementAndGet();
              }
            } else {
              // Mono data needs 4 to 1999 neighbours and drops the 3 largest values: regionSize 4
              // gives pixelsSize 5 and a mean of the 2 smallest.
              if (regionSize >= 4 && regionSize < 2000 && !stackOverflowException) {
                float[] buff = new float[pixelsSize];
                for (int j = 0; j < pixelsSize; j++) {
                  int index = pixels.get(j);
                  buff[j] = StarAnalyzer.modelBuffer[index];
                }
                java.util.Arrays.sort(buff);
                gain = 0;
                for (int j = 0; j < pixelsSize - 3; j++) {
                  gain += buff[j];
                }
                gain = gain / (pixelsSize - 3);
                gain = gain / owner.context.peakScale;
                if (gain < owner.context.defaultRadius) {
                  for (int j = 0; j < pixelsSize; j++) {
                    int index = pixels.get(j);
                    StarAnalyzer.cellIds[index] = 0;
                  }
                  owner.hits.decrementAndGet();
                } else {
                  int label = pixels.size();
                  owner.countSize(label);
                }
              } else {
                for (int j = 0; j < pixelsSize; j++) {
                  int index = pixels.get(j);
                  StarAnalyzer.cellIds[index] = 0;

                }
                owner.hits.decrementAndGet();
              }
            }
          } else {
            // The strict rule needs 3 to 1999 neighbours and drops the 4 largest values:
            // regionSize 4 gives pixelsSize 5 and a mean of the single smallest value.
            if (regionSize >= 3 && regionSize < 2000 && !stackOverflowException) {
              float[] buff = new float[pixelsSize];
              for (int j = 0; j < pixelsSize; j++) {
                int index = pixels.get(j);
                buff[j] = StarAnalyzer.modelBuffer[index];
              }
              java.util.Arrays.sort(buff);
              gain = 0;
              for (int j = 0; j < pixelsSize - 3 - 1; j++) {
                gain += buff[j];
              }
              // With regionSize 3, pixelsSize is 4 and this divides by 0. The float result is then
              // NaN, which is treated as too faint, so the region is rejected.
              gain = gain / (pixelsSize - 3 - 1);
              gain = gain / owner.context.peakScale;
              if (gain < owner.context.defaultRadius || Float.isNaN(gain)) {
                for (int j = 0; j < pixelsSize; j++) {
                  int index = pixels.get(j);
                  StarAnalyzer.cellIds[index] = 0;
                }
                owner.hits.decrementAndGet();
              } else {
                int label = pixels.size();
                owner.countSize(label);
              }
            } else {
              for (int j = 0; j < pixelsSize; j++) {
                int index = pixels.get(j);
                StarAnalyzer.cellIds[index] = 0;

              }
              owner.hits.decrementAndGet();
            }
          }
          // Emptying the list lets the next seed start a fresh region.
          pixels.clear();

        }
      }
      // Cancellation is checked once per row, so a band stops only after finishing its current
      // row.
      if (this.isCancelled()) {
        return null;
      }
    }
    pixels = null;

    return null;
  }

  // labels the 4-connected masked neighbours of offset, stopping once the region exceeds 2000 pixels
  private void floodFill(int offset, int x, int y, int label) {

    // The cap is tested only on entry, so frames already on the stack still label their remaining
    // neighbours. regionSize can end above 2001, and the caller rejects any value from 2000 up.
    if (regionSize > 2000) {
      return;
    }

    int neighborOffset;

    neighborOffset = offset - owner.context.width;
    // A pixel joins only when it is masked and unlabelled. It is labelled before the recursive
    // call, so the fill never revisits it and never takes pixels already held by another region.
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
