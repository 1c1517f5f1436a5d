/*
 * Applies levels and gamma in place to each channel of rows start to end-1 of the raster in
 * owner.data[1], with no knee or contrast curve. Samples at or below blackPoint become 0 and those
 * at or above whitePoint become maxValue. Values between are shifted by blackPoint, divided by
 * range, put through gammaCurve with exponent 1/gamma, divided by normalizer and clamped.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class RasterStretchTask extends SwingWorker<Void, Void> {
  int start;
  int end;
  final ImageStretcher owner;

  public RasterStretchTask(ImageStretcher owner, int start, int end) {
    super();
    this.owner = owner;
    this.start = start;
    this.end = end;
  }

  protected Void process() {
    if (isCancelled()) {
      return null;
    }
    setProgress(1);

    double value, curved;
    final double totalPixelsToProcess = end - start;
    for (int y = start; y < end; y++) {
      for (int x = 0; x < owner.width; x++) {
        if (isCancelled()) {
          return null;
        }

        for (int color = 0; color < owner.channelCount; ++color) {
          value = ((BufferedImage) owner.data[1]).getRaster().getSampleDouble(x, y, color);
          if (value <= owner.blackPoint) {
            curved = 0.0;
          } else if (value >= owner.whitePoint) {
            curved = owner.maxValue;
          } else {
            value = (value - owner.blackPoint) / owner.range;
            value = ImageStretcher.gammaCurve(value, 1 / owner.gamma);

            curved = value / owner.normalizer;

            curved = ImageStretcher.clampToMax(curved, owner.maxValue);
          }
          ((BufferedImage) owner.data[1]).getRaster().setSample(x, y, color, curved);
        }
      }

      // For example, with rows 100 to 150, row 125 gives 2+0.5*97 = 50.5, which is reported as 50.
      setProgress((int) (2 + ((y - start) / totalPixelsToProcess) * 97));
    }
    setProgress(100);
    return null;
  }

  @Override
  protected Void doInBackground() {
    return process();
  }

  @Override
  public void done() {
    // Any exception from the background run is caught and dropped, so done never throws.
    try {
      get();
    } catch (InterruptedException | ExecutionException | CancellationException x) {
    }
  }
}
