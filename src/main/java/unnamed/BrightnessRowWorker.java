/*
 * Sums background-subtracted pixel values over a square box centred on each pixel in one band of
 * rows of a CometBrightnessAnalyser scan. It reads the image and settings from the owning
 * analyser. Locked on that analyser, it either updates the best box or counts candidate boxes, so
 * several workers can share one owner.
 */
package unnamed;

import javax.swing.SwingWorker;

class BrightnessRowWorker extends SwingWorker {

  private int y1;
  private int y2;
  final CometBrightnessAnalyser owner;

  BrightnessRowWorker (CometBrightnessAnalyser parent, int starty, int endy) {

        super ();

        this.owner = parent;

        this.y1 = starty;
        this.y2 = endy;

  }

  /**
   * Rows run from y1 up to but not including y2. Columns keep a half-width margin inside
   * starty..endy, so no box reads outside that column range.
   */
  protected Void scanRows () {

   for (int row = this.y1; row < y2; row++) {

        for (int column = owner.starty + owner.boxHalfWidth; column <= owner.endy - owner.boxHalfWidth; column++) {

            if (isCancelled ())
                return null;

            double boxSum = 0.0;

            for (int i = -owner.boxHalfWidth; i <= owner.boxHalfWidth; i++) {
              for (int j = -owner.boxHalfWidth; j <= owner.boxHalfWidth; j++) {

                  // Subtracting startx and starty turns absolute coordinates into indices of the
                  // image array, whose element [0][0] stands for (startx, starty).
                  boxSum += owner.image[row - owner.startx + i][column - owner.starty + j] - owner.background;

              }
            }

            if (owner.find == true) {

                //several workers update the shared results
                synchronized (owner) {

                    // The comparison and all four writes sit under one lock, so the stored sum,
                    // position and centre pixel always come from the same box.
                    if (boxSum > owner.bestBrightness) {

                          owner.bestBrightness = boxSum;
                          owner.bestx = column;
                          owner.besty = row;
                          owner.bestx_pixel = owner.image[row - owner.startx][column - owner.starty] - owner.background;

                    }
                }

            } else if (boxSum > 0.95 * owner.threshold) {
                synchronized (owner) {
                    owner.candidate_count++;
                }
            }

        }
      }
      
    return null;

  }

  @Override
  protected Object doInBackground () {

     return scanRows ();

  }
}
