package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Scales the samples [start, end) of the owner's pixel interleaved float buffer around the
 * pedestal with the per-channel float multipliers, writing in place. The channel of a sample is
 * its index modulo the band count.
 */
class FloatNormalizeRowsWorker extends SwingWorker {
	/**
	 * Sample indices into owner.floatPixels, end exclusive; nothing here clamps them.
	 */
	private int start, end;
	final BackgroundNeutralizer owner;

	FloatNormalizeRowsWorker(BackgroundNeutralizer p, int start, int end) {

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

		float[] pixels = owner.floatPixels;
		float[] multipliers = owner.floatMultipliers;
		float pedestal = owner.floatPedestal;
		float maximum = (float) owner.maxPixelValue;
		int bands = owner.bandCount;
		int length = end - start;
		// Progress and cancellation are checked once every 2^16 samples.
		for (int i = start; i < end; i++) {
			// The pedestal is the fixed point: pedestal 0.1, multiplier 1.5 and sample 0.3 give
			// 0.2 * 1.5 + 0.1 = 0.4. i % bands is the channel because sample 0 of the buffer is
			// channel 0.
			float value = (pixels[i] - pedestal) * multipliers[i % bands] + pedestal;
			// A NaN fails both tests and is stored unchanged.
			if (value > maximum) value = maximum;
			else if (value < 0f) value = 0f;
			pixels[i] = value;
			if (((i - start) & 0xFFFF) == 0) {
				if (isCancelled()) {
					return null;
				}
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
			WorkerErrorDialog.showWorkerError(e, new String("NormalizeFloatBufferImageWorker"));
		} catch (CancellationException e) {
		}
	}
}
