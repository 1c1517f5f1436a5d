package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Scales the samples [start, end) of the owner's pixel interleaved 16-bit buffer around the
 * pedestal with the per-channel multipliers, writing in place. Samples are read as unsigned
 * 16-bit values and rounded back.
 */
class ShortNormalizeRowsWorker extends SwingWorker {
	private int start, end;
	final BackgroundNeutralizer owner;

	ShortNormalizeRowsWorker(BackgroundNeutralizer p, int start, int end) {

		this.owner = p;
		this.start = start;
		this.end = end;
	}

	protected Object doInBackground() {
		return normalizeSamples();
	}

	protected Void normalizeSamples() {

		if (isCancelled()) {
			return null;
		}
		setProgress(1);

		short[] pixels = owner.shortPixels;
		double[] multipliers = owner.multipliers;
		double pedestal = owner.pedestal;
		double maximum = owner.maxPixelValue;
		int bands = owner.bandCount;
		int length = end - start;
		// Progress and cancellation are checked once every 2^16 samples.
		for (int i = start; i < end; i++) {
			// i % bands is the channel of sample i because indices count from the buffer's first
			// sample, not from start. With pedestal 1000 and multiplier 1.5, 3000 becomes 4000.
			double value = ((pixels[i] & 0xFFFF) - pedestal) * multipliers[i % bands] + pedestal;
			if (value > maximum) value = maximum;
			else if (value < 0) value = 0;
			// Clamping before the cast keeps values up to 65535 as their unsigned bit pattern.
			pixels[i] = (short) Math.round(value);
			if (((i - start) & 0xFFFF) == 0) {
				if (isCancelled()) {
					return null;
				}
				// An empty range never enters the loop, so length is never zero here.
				setProgress((int) (1.0 + 98.0 * ((double) (i - start) / (double) length)));
			}
		}
		pixels = null;

		if (isCancelled()) {
			return null;
		}

		setProgress(100);
		return null;
	}

	public void done() {
		try {
			get();
		} catch (InterruptedException e) {
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("NormalizeShortBufferImageWorker"));
		} catch (CancellationException e) {
		}
	}
}
