package unnamed;

import javax.swing.SwingWorker;

/**
 * Applies the 1st degree Local Normalization Correction surface of one frame and band to the
 * values from..to-1 of the band held by the LocalNormalizationCorrectionWorker. The surface is the
 * one the first degree regression fits: coefficients [x0, y0, scale, then the 3 polynomial
 * terms in r = scale*(x-x0) and s = scale*(y-y0), by rising degree, x powers first]; the corrected
 * value is the value plus the surface, limited to [0, maximum]. Zero pixels hold no data and stay
 * zero.
 */
class FirstDegreeWorker extends SwingWorker
{
	private final LocalNormalizationCorrectionWorker owner;
	private final int from;
	private final int to;

	FirstDegreeWorker(LocalNormalizationCorrectionWorker owner, int from, int to)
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

		// c holds the fitted coefficients for this frame and band, with indices 0 to 5 in the
		// order given in the class comment.
		double[] c = owner.regressionData[owner.frameIndex][owner.band];
		int width = owner.imageWidth;
		float[] values = owner.values;
		int count = to - from;

		for (int i = from; i < to; i++) {
			if (values[i] == 0.0f) {
				continue;
			}
			// i indexes one band row by row, so i % width is the column and i / width the row. For
			// example, width 1000 and i 2503 give column 503, row 2.
			double r = c[2] * ((i % width) - c[0]);
			double s = c[2] * ((i / width) - c[1]);

			double surface = c[3] +
				c[4] * r +
				c[5] * s;
			values[i] = owner.clamp(values[i] + surface);

			// Cancellation and progress are checked only every 65536 pixels, starting with the
			// first.
			if (((i - from) & 65535) == 0) {
				if (isCancelled()) {
					return null;
				}
				// Loop progress stays between 1 and 98; 100 is set only after the last pixel.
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
