/*
 * Runs a levels, gamma, knee and midtone-contrast curve in place over rows start to end-1 of the
 * raster in owner.data[1], as a SwingWorker. For each pixel it curves every channel and adds up a
 * weight taken from the curve position. That sum is averaged over channelCount and scaled by
 * owner.strength. The pixel and weight then go to BoundedStep.clampedStep before bands 0 to 2 are
 * written back. Cancellation is checked at each pixel and before each write, and progress goes 1,
 * then 2–99 by row, then 100.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ColorBalanceCurveTask extends SwingWorker<Void, Void> {
  int start;
  int end;
  final ImageStretcher owner;

  public ColorBalanceCurveTask(ImageStretcher owner, int start, int end) {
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

    double value, curved, t, weight, weightSum, contrastShoulder;
    final double totalPixelsToProcess = end - start;
    final double contrastDenom = 100_000.00000 + 4.00016;
    // contrastK is exactly 1 when owner.sharpness is 0, because the expression cancels to
    // contrastDenom*100000/(100000*contrastDenom) and the midtone step below then changes nothing.
    // It grows with sharpness while sharpness stays below contrastDenom.
    final double contrastK
            = (contrastDenom * (owner.sharpness + 100_000) / (100_000 * (contrastDenom - owner.sharpness)));

    double[] pixels = new double[owner.channelCount];

    for (int y = start; y < end; y++) {
      for (int x = 0; x < owner.width; x++) {
        if (isCancelled()) {
          return null;
        }

        weightSum = 0;
        for (int color = 0; color < owner.channelCount; ++color) {
          value = ((BufferedImage) owner.data[1]).getRaster().getSampleDouble(x, y, color);
          // Values at or below blackPoint become 0 and values at or above whitePoint become
          // maxValue. Only the values between them are shifted, divided by range, put through
          // gammaCurve with exponent 1/gamma and divided by normalizer.
          if (value <= owner.blackPoint) {
            curved = 0.0;
          } else if (value >= owner.whitePoint) {
            curved = owner.maxValue;
          } else {
            value = (value - owner.blackPoint) / owner.range;
            value = ImageStretcher.gammaCurve(value, 1 / owner.gamma);

            curved = value / owner.normalizer;

          }

          // A channel curved to exactly 0 is set to offset and adds nothing to weightSum, but the
          // average below still divides by channelCount.
          if (curved == 0.0) {
            pixels[color] = owner.offset;
          } else {
            if (owner.contrast == 0.0) {
              t = curved / (curved + owner.knee);
              weightSum = weightSum + owner.weight(t);
              curved = (owner.slope * t) + owner.offset;
              pixels[color] = ImageStretcher.clampToMax(curved, owner.maxValue);
            } else {
              contrastShoulder = (1.0 + owner.contrast * curved / owner.maxValue) * owner.knee;
              // Here t holds the output scale, not a curve position. When curved equals maxValue
              // the result is exactly maxValue, since the scale times
              // maxValue/(maxValue+contrastShoulder) leaves maxValue-offset, and offset is then
              // added back.
              t = (owner.maxValue - owner.offset) * (owner.maxValue + contrastShoulder) / owner.maxValue;
              curved = curved / (curved + contrastShoulder);
              weightSum = weightSum + owner.weight(curved);
              curved = t * (curved) + owner.offset;
              pixels[color] = ImageStretcher.clampToMax(curved, owner.maxValue);
            }
          }

          // t is 2p below 0.5 and 2(1-p) above it, so it peaks at 1 at p=0.5 and falls to 0 at 0
          // and 1. The distance from 0.5 is then scaled by 1+t*(contrastK-1). For example, with
          // contrastK 2, p 0.25 gives t 0.5 and factor 1.5, so the result is 0.125.
          if (pixels[color] > 0.5) {
            t = 2 * (1 - pixels[color]);
          } else {
            t = 2 * pixels[color];
          }

          pixels[color] = 0.5 + (1 + (t) * (contrastK - 1)) * (pixels[color] - 0.5);
          pixels[color] = ImageStretcher.clampToMax(pixels[color], owner.maxValue);
        }

        weight = (weightSum / owner.channelCount) * owner.strength;

        // pixels is replaced by clampedStep's result, and only its entries 0 to 2 are written
        // back, so it must have at least three.
        pixels = BoundedStep.clampedStep(pixels, weight, owner.maxValue);

        if (isCancelled()) {
          return null;
        }

        ((BufferedImage) owner.data[1]).getRaster().setSample(x, y, 0, pixels[0]);
        ((BufferedImage) owner.data[1]).getRaster().setSample(x, y, 1, pixels[1]);
        ((BufferedImage) owner.data[1]).getRaster().setSample(x, y, 2, pixels[2]);

        value = 0;
        curved = 0;
        t = 0;
        weight = 0;
        weightSum = 0;
        contrastShoulder = 0;
      }

      // For example, with start 0 and end 200, row 100 gives 2+0.5*97 = 50.5, reported as 50. The
      // last row reports 98, and 100 follows the loop.
      setProgress((int) (2 + ((y - start) / totalPixelsToProcess) * 97));
    }

    pixels = null;
    setProgress(100);

    return null;
  }

  @Override
  protected Void doInBackground() {
    return process();
  }

  @Override
  public void done() {
    // Calling get raises any exception from process here. Catching these keeps done from throwing,
    // and the Void result is dropped.
    try {
      get();
    } catch (InterruptedException | ExecutionException | CancellationException x) {
    }
  }
}
