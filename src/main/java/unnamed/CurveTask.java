/*
 * Applies levels, gamma, a knee curve and a midtone contrast step to each channel of rows start to
 * end-1 of the raster in owner.data[1], writing each channel back as soon as it is curved. It is
 * the curve from ColorBalanceCurveTask without the weighted blend: no weight is gathered and
 * BoundedStep is not called. Progress and cancellation follow the same pattern of 1, per-row 2–99,
 * then 100.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class CurveTask extends SwingWorker<Void, Void> {
  int start;
  int end;
  final ImageStretcher owner;

  public CurveTask(ImageStretcher owner, int start, int end) {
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
    final double rowCount = end - start;
    final double contrastDenom = 100_000.00000 + 4.00016;
    final double contrastK
            = (contrastDenom * (owner.sharpness + 100_000) / (100_000 * (contrastDenom - owner.sharpness)));

    // Columns always span 0 to owner.width-1, so start and end choose only the rows.
    for (int y = start; y < (end); y++) {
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

          // With contrast 0 the knee is fixed: t = curved/(curved+knee), so curved equal to knee
          // gives t 0.5 and an output of slope*0.5+offset.
          if (owner.contrast == 0.0) {
            t = curved / (curved + owner.knee);
            curved = (owner.slope * t) + owner.offset;
            curved = ImageStretcher.clampToMax(curved, owner.maxValue);
          } else {
            // The knee widens with brightness by a factor of 1+contrast*curved/maxValue. The scale
            // factor cancels with t, so curved equal to maxValue always comes out as maxValue
            // before clamping.
            contrastShoulder = (1.0 + owner.contrast * curved / owner.maxValue) * owner.knee;
            t = curved / (curved + contrastShoulder);
            curved = (owner.maxValue - owner.offset) * (owner.maxValue + contrastShoulder) / owner.maxValue * t + owner.offset;
            curved = ImageStretcher.clampToMax(curved, owner.maxValue);
          }

          if (curved > 0.5) {
            t = 2 * (1 - curved);
          } else {
            t = 2 * curved;
          }

          // This step pivots on 0.5 and leaves every value unchanged when contrastK is 1, which
          // happens when sharpness is 0.
          curved = 0.5 + (1 + (t) * (contrastK - 1)) * (curved - 0.5);
          curved = ImageStretcher.clampToMax(curved, owner.maxValue);

          ((BufferedImage) owner.data[1]).getRaster().setSample(x, y, color, curved);
        }
      }

      setProgress((int) (2 + ((y - start) / rowCount) * 97));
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
    // Exceptions from the background run are caught here and dropped, so done never throws.
    try {
      get();
    } catch (InterruptedException | ExecutionException | CancellationException x) {
    }
  }
}
