/*
 * Rebalances rows start to end-1 of the raster in owner.data[1] in place, sending each integer
 * sample through three owner tables and then blending the pixel by a weight. lookupTable maps the
 * raw sample to a level, linearTable maps the rounded level to a linear value, and encodedTable
 * maps that linear value, at five decimal places, to the output sample. The averaged weight times
 * owner.strength goes to BoundedStep.clampedStep before bands 0 to 2 are written.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ColorBalanceTask extends SwingWorker<Void, Void> {
  int start;
  int end;
  final ImageData owner;

  public ColorBalanceTask(ImageData owner, int start, int end) {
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

    double value;
    double weight, weightSum, linearValue;
    final double totalPixelsToProcess = end - start;
    double[] pixels = new double[owner.channelCount];

    for (int row = start; row < end; row++) {
      for (int col = 0; col < owner.width; col++) {
        if (isCancelled()) {
          return null;
        }

        weightSum = 0;
        for (int color = 0; color < owner.channelCount; ++color) {
          if (isCancelled()) {
            return null;
          }

          // getSample returns an int index, so lookupTable needs an entry for every sample value
          // the raster can hold.
          value = owner.lookupTable[((BufferedImage) owner.data[1]).getRaster().getSample(col, row, color)];
          // A level of 0 skips both later tables, takes owner.fallback and adds no weight.
          if (value == 0) {
            pixels[color] = owner.fallback;
          } else {
            linearValue = owner.linearTable[(int) Math.round(value)];
            weightSum = weightSum + owner.weight(linearValue);

            // The linear value is scaled by 100000 and rounded to index encodedTable, so 0.123456
            // becomes index 12346. encodedTable must therefore be longer than 100000 times the
            // largest linear value.
            linearValue = Math.round(linearValue * 100000.0);
            pixels[color] = owner.encodedTable[(int) linearValue];
          }

          linearValue = 0;
          value = 0;

          if (isCancelled()) {
            return null;
          }
        }

        // Zero-level channels still count in the divisor. For example, three channels with weights
        // 0.6 and 0.3 plus one zero-level channel average to 0.3 before strength is applied.
        weight = (weightSum / owner.channelCount) * owner.strength;

        pixels = BoundedStep.clampedStep(pixels, weight, owner.maxValue);

        if (isCancelled()) {
          return null;
        }

        ((BufferedImage) owner.data[1]).getRaster().setSample(col, row, 0, pixels[0]);
        ((BufferedImage) owner.data[1]).getRaster().setSample(col, row, 1, pixels[1]);
        ((BufferedImage) owner.data[1]).getRaster().setSample(col, row, 2, pixels[2]);

        value = 0;
        weight = 0;
        weightSum = 0;
        linearValue = 0;
      }

      setProgress((int) (2 + ((row - start) / totalPixelsToProcess) * 97));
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
    try {
      get();
    } catch (InterruptedException | ExecutionException | CancellationException x) {
    }
  }

}
