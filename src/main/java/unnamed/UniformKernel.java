/*
 * Builds a square box kernel 2r+1 wide with equal weights that add up to 1: radius 2 gives 25
 * entries of 0.04.
 */
package unnamed;

public class UniformKernel {
	public UniformKernel() {
	}
	
	public static double[][] createUniform(int radius) {
		final int kernelSize = 2 * radius + 1;
		final double kernelVolume = kernelSize * kernelSize;
		
		double[][] uniform = new double[kernelSize][kernelSize];
		
		for (int m = 0; m < kernelSize; m++)
			for (int n = 0; n < kernelSize; n++)
				uniform[m][n] = 1.0 / kernelVolume;
		
		return uniform;
	}
}
