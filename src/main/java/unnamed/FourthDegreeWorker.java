package unnamed;

import javax.swing.SwingWorker;

/**
 * Applies the 4th degree Local Normalization Correction surface of one frame and band to the
 * values from..to-1 of the band held by the LocalNormalizationCorrectionWorker. The surface is the
 * one the fourth degree regression fits: coefficients [x0, y0, scale, then the 15 polynomial
 * terms in r = scale*(x-x0) and s = scale*(y-y0), by rising degree, x powers first]; the corrected
 * value is the value plus the surface, limited to [0, maximum]. Zero pixels hold no data and stay
 * zero.
 */
class FourthDegreeWorker extends SwingWorker
{
	private final LocalNormalizationCorrectionWorker owner;
	private final int from;
	private final int to;

	FourthDegreeWorker(LocalNormalizationCorrectionWorker owner, int from, int to)
	{
		super();
		this.owner = owner;
		this.from = from;
		this.to = to;
	}

	protected Void applySurface()
	{
		if (isCancelled()) {
			return null;
		}
		setProgress(1);

		// Coefficient row of the current frame and band; the surface reads c[0] to c[17].
		double[] c = owner.regressionData[owner.frameIndex][owner.band];
		int width = owner.imageWidth;
		float[] values = owner.values;
		int count = to - from;

		for (int i = from; i < to; i++) {
			if (values[i] == 0.0f) {
				continue;
			}
			// values holds one sample per pixel, row by row: width 100 and i 250 give x 50 and y
			// 2.
			double r = c[2] * ((i % width) - c[0]);
			double s = c[2] * ((i / width) - c[1]);
			double r2 = r * r;
			double r3 = r2 * r;
			double r4 = r3 * r;
			double s2 = s * s;
			double s3 = s2 * s;
			double s4 = s3 * s;
			double surface = c[3] +
				c[4] * r +
				c[5] * s +
				c[6] * r2 +
				c[7] * r * s +
				c[8] * s2 +
				c[9] * r3 +
				c[10] * r2 * s +
				c[11] * r * s2 +
				c[12] * s3 +
				c[13] * r4 +
				c[14] * r3 * s +
				c[15] * r2 * s2 +
				c[16] * r * s3 +
				c[17] * s4;
			values[i] = owner.clamp(values[i] + surface);

			// Cancellation and progress are checked every 65536 values. There is no check after
			// the loop, so progress goes to 100 whenever the last check passed.
			if (((i - from) & 65535) == 0) {
				if (isCancelled()) {
					return null;
				}
				setProgress(1 + (int) (98.0 * (i - from) / count));
			}
		}

		setProgress(100);
		return null;
	}

	@Override
	protected Object doInBackground()
	{
		return this.applySurface();
	}

}
