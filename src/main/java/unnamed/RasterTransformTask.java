/*
 * Applies levels, gamma and a knee curve in place to each channel of rows start to end-1 of the
 * raster in owner.data[1]. It matches CurveTask without the final midtone contrast step.
 * Cancellation is checked at each pixel and progress after each row.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class RasterTransformTask extends SwingWorker<Void, Void> {
  int start;
  int end;
  final ImageStretcher owner;

  public RasterTransformTask(ImageStretcher owner, int start, int end) {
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

    double value, curved, t, contrastShoulder;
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
          }

          // owner.contrast chooses the curve. At 0 the knee stays fixed and slope scales the
          // result; otherwise the knee widens with brightness.
          if (owner.contrast == 0.0) {
            t = curved / (curved + owner.knee);
            curved = (owner.slope * t) + owner.offset;
            curved = ImageStretcher.clampToMax(curved, owner.maxValue);
          } else {
            // Worked case with maxValue 1, offset 0, knee 0.5 and contrast 1: curved 1 gives a
            // shoulder of 1, t 0.5 and scale 2, so the output is 1. curved equal to maxValue
            // always maps to maxValue this way, because the scale cancels with t.
            contrastShoulder = (1.0 + owner.contrast * curved / owner.maxValue) * owner.knee;
            t = curved / (curved + contrastShoulder);
            curved = (owner.maxValue - owner.offset) * (owner.maxValue + contrastShoulder) / owner.maxValue * t + owner.offset;
            curved = ImageStretcher.clampToMax(curved, owner.maxValue);
          }

          ((BufferedImage) owner.data[1]).getRaster().setSample(x, y, color, curved);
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
