/*
 * Applies levels and gamma to rows start to end-1 of the raster in owner.data[1] and stores the
 * results as floats in owner.planes, indexed [channel][row][column], leaving the raster unchanged.
 * Progress and cancellation follow the same row-by-row pattern as the other row tasks.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class FloatStretchTask extends SwingWorker<Void, Void> {
  int start;
  int end;
  final ImageStretcher owner;

  public FloatStretchTask(ImageStretcher owner, int start, int end) {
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

            // Unlike RasterStretchTask, the in-range result is not passed through clampToMax, so
            // planes receive the plain quotient of the gamma output and normalizer.
            curved = value / owner.normalizer;
          }
          // The double is narrowed to float here, so planes hold single-precision values.
          owner.planes[color][y][x] = (float) curved;
        }
      }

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
    try {
      get();
    } catch (InterruptedException | ExecutionException | CancellationException x) {
    }
  }
}
