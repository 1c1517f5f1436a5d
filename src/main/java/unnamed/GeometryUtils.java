/*
 * Distance and centre helpers for image points measured in pixels.
 */
package unnamed;

public class GeometryUtils {

	/**
	 * Distance from the centre to a corner: 4000x3000 gives sqrt(2000^2 + 1500^2) = 2500.
	 */
	public static double halfDiagonal(int width, int height) {
		
		double w1 = (double)width/2;
		double h1 = (double)height/2;
		
		return Math.sqrt((w1*w1)+(h1*h1));
	}

	public static double meanDistance(double[][] pts, double[] C) {
		
		double sumd = 0;
		
		for (int i = 0; i < pts.length; i++) {
			double dx = pts[i][0] - C[0];
			double dy = pts[i][1] - C[1];
			sumd = sumd + Math.sqrt((dx*dx) + (dy*dy));

		}
		
		return sumd/pts.length;
		
	}

	public static double meanDistanceNested(double[][][] ptsDistortedAll, double[] C2) {

		double sumd = 0;
		int totalpts = 0;
		
		for (int i = 0; i < ptsDistortedAll.length; i++) {
			for (int j = 0; j < ptsDistortedAll[i].length; j++) {
				double dx = ptsDistortedAll[i][j][0] - C2[0];
				double dy = ptsDistortedAll[i][j][1] - C2[1];
				sumd = sumd + Math.sqrt((dx*dx) + (dy*dy));
			}
			totalpts = totalpts + ptsDistortedAll[i].length;
		} 
		
		return sumd/totalpts;
	
	}

	/**
	 * Each record holds its points at index 7 and the integer centre x and y at indices 4 and 5;
	 * all points of all records are averaged together.
	 */
	public static double meanDistanceFromRecords(Object[][] data) {
		
		double sumd = 0;
		int totalpts = 0;
		
		for (int i = 0; i < data.length; i++) {
			double dx;
			double dy;
			double[][] ptsDistorted = (double[][]) data[i][7];
			for (int j = 0; j < ptsDistorted.length; j++) {
				dx = ptsDistorted[j][0] - (int)data[i][4];
				dy = ptsDistorted[j][1] - (int)data[i][5];
				sumd = sumd + Math.sqrt((dx*dx) + (dy*dy));
			}
			totalpts = totalpts + ptsDistorted.length;
			ptsDistorted = null;
		} 
		
		return sumd/totalpts;
	}

	public static double[] imageCentre(int width, int height) {
		
		double[] centre = new double[2];
		// Integer division happens before widening, so a width of 4001 gives 2000.0, not 2000.5.
		centre[0] = width / 2;
		centre[1] = height / 2;
		return centre;
	
	}
	
	/**
	 * Only column 0 is used: the result is the Euclidean norm of the first entries of all rows.
	 */
	public static double sumSquaredXNorm(double[][] X) {
		
		double sum = 0;
		
		for (int i = 0; i < X.length; i++) {
			sum = sum + ( X[i][0] * X[i][0] );
		}
		
		return Math.sqrt(sum);
		
	}
	
}
