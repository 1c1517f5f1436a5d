package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Applies the star color calibration to the float range [start, end) of the owner's pixel
 * interleaved RGB buffer, whole pixels only. Per pixel: out = M (in - bg) + bg + add * max, with
 * M the 3x3 matrix, bg the calibrated background levels (zero when the image has none), add the
 * additive sky background terms in normalised units and max the maximum pixel value; the result
 * is clamped to [0, max].
 */
class ColorCalibrationWorker extends SwingWorker {
	private int start, end;
	final ImageConversionWorker owner;

	ColorCalibrationWorker(ImageConversionWorker owner, int start, int end) {
		this.owner = owner;
		this.start = start;
		this.end = end;
	}

	protected Object doInBackground() {
		return convertPixels();
	}

	protected Void convertPixels() {
		if (isCancelled()) {
			return null;
		}
		setProgress(1);

		float[] pixels = owner.pixelData;
		double[][] m = owner.multiplyMatrix;
		double[] bg = new double[3];
		if (owner.backgroundLevels != null) {
			// Without background levels bg stays zero, so only the matrix and the additive term
			// act.
			for (int c = 0; c < 3; c++) bg[c] = owner.backgroundLevels[c];
		}
		double max = owner.maxPixelValue;
		double[] offset = new double[3];
		// The background added back and the additive term are folded into one offset per channel.
		// For example, bg 100, add 0.01 and max 65535 give 100 + 655.35 = 755.35.
		for (int c = 0; c < 3; c++) offset[c] = bg[c] + owner.additiveTerms[c] * max;
		int length = end - start;

		// start must fall on a pixel boundary and end - start must be a multiple of 3. Otherwise
		// the channels shift, or the last step reaches past end.
		for (int i = start; i < end; i += 3) {
			// All three channels are read before any is written, because every output uses all
			// three inputs.
			double r = pixels[i] - bg[0];
			double g = pixels[i + 1] - bg[1];
			double b = pixels[i + 2] - bg[2];
			pixels[i] = ImageConversionWorker.clampFloat((float) (m[0][0] * r + m[0][1] * g + m[0][2] * b + offset[0]), max);
			pixels[i + 1] = ImageConversionWorker.clampFloat((float) (m[1][0] * r + m[1][1] * g + m[1][2] * b + offset[1]), max);
			pixels[i + 2] = ImageConversionWorker.clampFloat((float) (m[2][0] * r + m[2][1] * g + m[2][2] * b + offset[2]), max);
			// Progress and cancellation are checked once every 65535 pixels.
			if ((((i - start) / 3) & 0xFFFF) == 0) {
				if (isCancelled()) {
					return null;
				}
				// For example, length 300000 with i - start at 150000 gives 1 + 49 = 50.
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

	@Override
	public void done() {
		try {
			get();
		} catch (InterruptedException e) {
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("StarColorCalibrationFloatBufferWorker"));
		} catch (CancellationException e) {
		}
	}
}
