/*
 * Builds and caches a 5x5 smoothing kernel in double and in float form, each the outer product of
 * the row 1, 4, 6, 4, 1 with itself divided by 256, so all 25 weights add up to 1. Each getter
 * fills its array on the first call and returns that same array on every later call.
 */
package unnamed;

public class BinomialKernel5 {
	/**
	 * Filled on first use; the getter hands out this array itself, so a caller that writes into it
	 * changes what every later caller receives.
	 */
	private static double[][] binomialKernel;
	private static float[][] binomialKernelFloat;
	
	public BinomialKernel5() {
	}
	
	//returns a 5x5 binomial kernel
	public static double[][] getBinomialKernel() {
		if (binomialKernel == null) {
			binomialKernel = new double[5][5];
			// Rows 0 and 4 mirror each other, as do rows 1 and 3, so each chained assignment fills
			// both rows at once; for example [1][2] is 4*6/256 = 6/64.
			binomialKernel[4][0] = binomialKernel[0][0] = 1.0 / (double)256;
			binomialKernel[4][1] = binomialKernel[0][1] = 1.0 / (double)64;
			binomialKernel[4][2] = binomialKernel[0][2] = 3.0 / (double)128;
			binomialKernel[4][3] = binomialKernel[0][3] = 1.0 / (double)64;
			binomialKernel[4][4] = binomialKernel[0][4] = 1.0 / (double)256;
			binomialKernel[3][0] = binomialKernel[1][0] = 1.0 / (double)64;
			binomialKernel[3][1] = binomialKernel[1][1] = 4.0 / (double)64;
			binomialKernel[3][2] = binomialKernel[1][2] = 6.0 / (double)64;
			binomialKernel[3][3] = binomialKernel[1][3] = 4.0 / (double)64;
			binomialKernel[3][4] = binomialKernel[1][4] = 1.0 / (double)64;
			// The middle row is 6 times the outer row: [2][2] is 6*6/256 = 9/64 and [2][0] is
			// 6/256 = 3/128.
			binomialKernel[2][0] = 3.0 / (double)128;
			binomialKernel[2][1] = 6.0 / (double)64;
			binomialKernel[2][2] = 9.0 / (double)64;
			binomialKernel[2][3] = 6.0 / (double)64;
			binomialKernel[2][4] = 3.0 / (double)128;
			
			return binomialKernel;
		} else
			return binomialKernel;
	}
	
	//returns a 5x5 binomial kernel
	public static float[][] getBinomialKernelFloat() {
		if (binomialKernelFloat == null) {
			binomialKernelFloat = new float[5][5];
			// Each weight is computed in double and then narrowed to float, so it matches the
			// double kernel to float precision.
			binomialKernelFloat[4][0] = binomialKernelFloat[0][0] = (float)(1.0 / (double)256);
			binomialKernelFloat[4][1] = binomialKernelFloat[0][1] = (float)(1.0 / (double)64);
			binomialKernelFloat[4][2] = binomialKernelFloat[0][2] = (float)(3.0 / (double)128);
			binomialKernelFloat[4][3] = binomialKernelFloat[0][3] = (float)(1.0 / (double)64);
			binomialKernelFloat[4][4] = binomialKernelFloat[0][4] = (float)(1.0 / (double)256);
			binomialKernelFloat[3][0] = binomialKernelFloat[1][0] = (float)(1.0 / (double)64);
			binomialKernelFloat[3][1] = binomialKernelFloat[1][1] = (float)(4.0 / (double)64);
			binomialKernelFloat[3][2] = binomialKernelFloat[1][2] = (float)(6.0 / (double)64);
			binomialKernelFloat[3][3] = binomialKernelFloat[1][3] = (float)(4.0 / (double)64);
			binomialKernelFloat[3][4] = binomialKernelFloat[1][4] = (float)(1.0 / (double)64);
			binomialKernelFloat[2][0] = (float)(3.0 / (double)128);
			binomialKernelFloat[2][1] = (float)(6.0 / (double)64);
			binomialKernelFloat[2][2] = (float)(9.0 / (double)64);
			binomialKernelFloat[2][3] = (float)(6.0 / (double)64);
			binomialKernelFloat[2][4] = (float)(3.0 / (double)128);
			
			return binomialKernelFloat;
		} else
			return binomialKernelFloat;
	}
}
