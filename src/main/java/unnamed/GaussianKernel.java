/*
 * Builds normalized Gaussian smoothing kernels whose entries add up to 1: a square 2D kernel in
 * double and a 1D kernel in float.
 */
package unnamed;

public class GaussianKernel {
	public GaussianKernel() {
	}
	
	/**
	 * The side is 1 + 2*round(sigma), at least 3, so sigma 3 gives 7. The exponent works out to
	 * -2(x²+y²)/sigma², which makes the spread sigma/2. A sigma of 0 makes every entry NaN.
	 */
	public static double[][] createGaussian2D(double sigma) {
		int kernelSize = 1 + 2 * (int)Math.round(sigma);
		if (kernelSize < 3)
			kernelSize = 3;
		
		double[][] gaussian = new double[kernelSize][kernelSize];
		double kernelSum = 0;
		
		final double var2 = sigma / 2;
		final double gaussVar = 1 / (2 * var2 * var2);
		final double xc = (kernelSize - 1) / (double)2;
		final double yc = xc;
		
		for (int m = 0; m < kernelSize; m++) {
			double x = m - xc;
			for (int n = 0; n < kernelSize; n++) {
				double y = n - yc;
				gaussian[n][m] = Math.exp(-gaussVar * (x * x + y * y));
				kernelSum += gaussian[n][m];
			}
		}

		//normalization
		for (int m = 0; m < gaussian[0].length; m++)
			for (int n = 0; n < gaussian.length; n++)
				gaussian[n][m] /= kernelSum;

		return gaussian;
	}

	public static float[] createGaussian1D(float sigma) {
		// The length is 1 + 2*((int)(1.5*sigma) + 1), so sigma 2 gives 9. It uses the same sigma/2
		// spread as the 2D kernel.
		int kernelSize = 1 + 2 * ((int)(1.5 * sigma) + 1);
		if (kernelSize < 3)
			kernelSize = 3;
		
		float[] gaussian = new float[kernelSize];
		float kernelSum = 0;
		
		final float var2 = sigma / 2.0f;
		final float gaussVar = 1.0f / (2.0f * var2 * var2);
		final float xc = (kernelSize - 1) / 2.0f;
		final float x0 = -xc;
		
		for (int m = 0; m < kernelSize; m++) {
			float x = m + x0;
			gaussian[m] = (float)Math.exp(-gaussVar * (x * x));
			kernelSum += gaussian[m];
		}

		//normalization
		for (int m = 0; m < gaussian.length; m++)
			gaussian[m] = gaussian[m] / kernelSum;

		return gaussian;
	}
}
