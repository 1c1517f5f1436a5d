/*
 * Makes one pass over the image inside edgeMargin that relabels all masked regions with
 * consecutive labels from 1. During a recursive 4-connected fill it tracks, for each region, the
 * pixel whose 3x3 luminance sum is largest. The running best lives in owner.gain, owner.rowLimit
 * and owner.columnLimit: probeStars seeds them from the seed pixel and probeFill raises them. Kept
 * regions become 33-float rows that are collected in starList and copied into owner.starData at
 * the end, and done() reports the outcome on the console.
 */
package unnamed;

import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import com.dalrivio.astropixelprocessor.ConsolePanel;

/**
 * Relabels every mask region from 1 and records, for each kept region, the pixel with the largest
 * 3x3 luminosity sum. The results are written to owner.starData, indexed by label minus one.
 */
public class ProbingStarPositionsWorker extends SwingWorker<Void, Void> {
  /**
   * Offsets labelled for the current region, seed first; used both to size the region and to erase
   * it.
   */
  private ArrayList<Integer> pixels = new ArrayList<Integer>();
  private int regionSize;
  final StarAnalyzer owner;

  public ProbingStarPositionsWorker(StarAnalyzer iow) {
    super();
    this.owner = iow;
  }

  @Override
  protected Void doInBackground() {
    return probeStars();
  }

  protected Void probeStars() {

    ConsolePanel.writeLine("3) ANALYSE STARS: " + owner.label + ": probing star positions and luminosities...");

    // Label of the last kept region; a rejection steps it back so labels stay consecutive.
    int labelCounter = 0;

    ArrayList<float[]> starList = new ArrayList<float[]>();

    //reseting starIds
    for (int i = 0; i < owner.pixelCount; i++) {
      // Labels from earlier passes are wiped, so cellMask alone decides what gets seeded.
      StarAnalyzer.cellIds[i] = 0;
    }

    // Unlike the banded workers, this pass also skips the rows inside edgeMargin at the top and
    // bottom.
    for (int y = owner.edgeMargin; y < owner.height - owner.edgeMargin; y++) {
      int rowOffset = owner.width * y;
      for (int x = owner.edgeMargin; x < (owner.width - owner.edgeMargin); x++) {

        int offset = x + rowOffset;

        if (StarAnalyzer.cellMask[offset] != 0 && StarAnalyzer.cellIds[offset] == 0) {
          int currentId = labelCounter + 1;
          labelCounter = currentId;
          StarAnalyzer.cellIds[offset] = currentId;

          // 3x3 luminosity sum around the seed pixel
          float gain = 0;
          // The 3x3 window reads one pixel beyond the seed on each side. This stays inside the
          // image only while owner.edgeMargin is at least 1.
          for (int ys = -1; ys <= 1; ys++) {
            int ysOffset = owner.width * ys;
            for (int xs = -1; xs <= 1; xs++) {
              gain += StarAnalyzer.luminance[offset + xs + ysOffset];
            }
          }
          // Seeds the running best with the seed pixel. probeFill replaces it only with a strictly
          // larger sum, so ties keep the pixel found first. rowLimit receives the column x and
          // columnLimit the row y.
          owner.gain = gain;
          owner.rowLimit = x;
          owner.columnLimit = y;

          pixels.add(offset);

          regionSize = 0;
          boolean stackOverflowException = false;

          try {
            probeFill(offset, x, y, currentId);
          } catch (StackOverflowError err) {
            stackOverflowException = true;
          }

          int pixelsSize = pixels.size();
          int maxRegion = 2000;

          // The region is kept when it has fewer than 2000 pixels, seed included, and the fill did
          // not overflow.
          if (pixelsSize < maxRegion && !stackOverflowException) {

            // Only entries 0 to 4 are written here: the label, x, y, the luminance of the best
            // pixel and its 3x3 sum.
            float[] star = new float[33];

            star[0] = labelCounter;
            star[1] = owner.rowLimit;
            star[2] = owner.columnLimit;
            //luminosity of the brightest pixel found
            star[3] = StarAnalyzer.luminance[owner.rowLimit + owner.columnLimit * owner.width];
            star[4] = owner.gain;

            starList.add(star);

          } else {
            // Rejected pixels also leave cellMask, so later scan positions inside the region do
            // not seed it again.
            for (int i = 0; i < pixelsSize; i++) {
              int index = pixels.get(i);
              StarAnalyzer.cellIds[index] = 0;
              StarAnalyzer.cellMask[index] = 0;
            }
            // The next region reuses this label, which keeps labels 1 to labelCounter without
            // gaps.
            labelCounter--;
          }
          pixels.clear();
        }
      }
      // On cancellation the method returns before starCount and starData are set.
      if (this.isCancelled()) {
        return null;
      }
    }

    // starList holds one row per kept label in label order, so star[0] - 1 indexes every slot from
    // 0 to starCount - 1 exactly once.
    owner.starCount = labelCounter;
    owner.starData = new float[owner.starCount][33];
    for (int i = 0; i < owner.starCount; i++) {
      float[] star = starList.get(i);
      owner.starData[(int) star[0] - 1] = star;
      star = null;
    }
    starList = null;
    pixels = null;
    return null;
  }

  @Override
  public void done() {
    // get() rethrows what doInBackground threw, wrapped in ExecutionException, or throws
    // CancellationException after a cancel; the exception type selects the console message.
    try {
      get();
      ConsolePanel.writeLine("3) ANALYSE STARS: " + owner.label + ": probed star positions and luminosities successfully");
    } catch (final InterruptedException ex) {
      ConsolePanel.writeLine("3) ANALYSE STARS: " + owner.label + ": probing star positions and luminosities was interrupted");
    } catch (final ExecutionException ex) {
      ConsolePanel.writeLine("3) ANALYSE STARS: " + owner.label + ": probing star positions and luminosities encountered an execution exception");
      WorkerErrorDialog.showWorkerError(ex, new String("ProbingStarPositionsWorker"));
    } catch (final CancellationException e) {
      ConsolePanel.writeLine("3) ANALYSE STARS: " + owner.label + ": probing star positions and luminosities was cancelled");
    }
  }

  /**
   * Fills like the scan workers' floodFill, but each newly labelled neighbour gets a 3x3 luminance
   * sum. When that sum exceeds owner.gain, the neighbour becomes the new best, with its
   * coordinates derived from x and y.
   */
  private void probeFill(int offset, int x, int y, int label) {

    if (regionSize > 2000) {
      return;
    }

    int neighborOffset;

    float l=0;
    neighborOffset = offset - owner.width;

    if (StarAnalyzer.cellMask[neighborOffset] != 0 && StarAnalyzer.cellIds[neighborOffset] == 0) {
      pixels.add(neighborOffset);
      StarAnalyzer.cellIds[neighborOffset] = label;

      //compute neighbour gain and if it is bigger than initial gain move to
      //that pixel
      float gain = 0;
      for (int ys = -1; ys <= 1; ys++) {
        int ysOffset = owner.width * ys;
        for (int xs = -1; xs <= 1; xs++) {
          l = StarAnalyzer.luminance[neighborOffset + xs + ysOffset];
          gain += l;
        }
      }
      // x and y follow the current pixel's column and row through the recursion, so the neighbour
      // above sits at (x, y - 1).
      if (gain > owner.gain) {
        owner.gain = gain;
        owner.rowLimit = x;
        owner.columnLimit = y - 1;
      }

      probeFill(neighborOffset, x, y - 1, label);
    }

    neighborOffset = offset - 1;
    if (StarAnalyzer.cellMask[neighborOffset] != 0 && StarAnalyzer.cellIds[neighborOffset] == 0) {
      pixels.add(neighborOffset);
      StarAnalyzer.cellIds[neighborOffset] = label;
      float gain = 0;
      for (int ys = -1; ys <= 1; ys++) {
        int ysOffset = owner.width * ys;
        for (int xs = -1; xs <= 1; xs++) {
          l = StarAnalyzer.luminance[neighborOffset + xs + ysOffset];
          gain += l;
        }
      }
      if (gain > owner.gain) {
        owner.gain = gain;
        owner.rowLimit = x - 1;
        owner.columnLimit = y;

      }

      probeFill(neighborOffset, x - 1, y, label);
    }

    neighborOffset = offset + 1;
    if (StarAnalyzer.cellMask[neighborOffset] != 0 && StarAnalyzer.cellIds[neighborOffset] == 0) {
      pixels.add(neighborOffset);
      StarAnalyzer.cellIds[neighborOffset] = label;
      float gain = 0;
      for (int ys = -1; ys <= 1; ys++) {
        int ysOffset = owner.width * ys;
        for (int xs = -1; xs <= 1; xs++) {
          l = StarAnalyzer.luminance[neighborOffset + xs + ysOffset];
          gain += l;
        }
      }
      if (gain > owner.gain) {
        owner.gain = gain;
        owner.rowLimit = x + 1;
        owner.columnLimit = y;
      }

      probeFill(neighborOffset, x + 1, y, label);
    }

    neighborOffset = offset + owner.width;
    if (StarAnalyzer.cellMask[neighborOffset] != 0 && StarAnalyzer.cellIds[neighborOffset] == 0) {
      pixels.add(neighborOffset);
      StarAnalyzer.cellIds[neighborOffset] = label;
      float gain = 0;
      for (int ys = -1; ys <= 1; ys++) {
        int ysOffset = owner.width * ys;
        for (int xs = -1; xs <= 1; xs++) {
          l = StarAnalyzer.luminance[neighborOffset + xs + ysOffset];
          gain += l;
        }
      }
      if (gain > owner.gain) {
        owner.gain = gain;
        owner.rowLimit = x;
        owner.columnLimit = y + 1;
      }

      probeFill(neighborOffset, x, y + 1, label);
    }

  }

}
