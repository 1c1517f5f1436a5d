package unnamed;

public class ColorConverter {
	private static double clamp(double a, double max) {
		if(a>max)
			a=max;
		else if(a<0.0f)
			a=0.0f;
		
		return a;
	}

	/**
	 * Converts pixel HCL values to RGB values (by using Inverse RGBtoXyz Matrix)
	 * @param pixel_val array of doubles containing one pixel's (h,c,l) values
	 * @param max maximum representable value
	 * @return an array of doubles containing one pixel's (r,g,b) color values, clamped to maximum representative value <code>max</code>
	 */
	public static double[] convertToRgb(double[] pixel_val, double max) {
		double h=pixel_val[0];
		double[] lumaChroma=new double[3];
		
		// Grey (hue -1) keeps only the luma component. Both chroma axes are zero, so the chroma
		// value is ignored.
		if(h==-1.0f) {
			lumaChroma[0]=pixel_val[2];
			lumaChroma[1]=0.0f;
			lumaChroma[2]=0.0f;
			
			double[] res=MatrixOperations.multiply(ColorMatrix.inverseMatrix,lumaChroma);
			lumaChroma=null;
			
			res[0]=ColorConverter.clamp(res[0], max);
			res[1]=ColorConverter.clamp(res[1], max);
			res[2]=ColorConverter.clamp(res[2], max);
			return res;
		}

		// This inverts the hexagonal chroma from toPolarHue. The angle is 120 minus (h mod 60),
		// which stays within 60-120 degrees, so the sine is at least sqrt(3)/2 and never zero. At
		// h=30, the sine is 1 and r = c*0.866.
		double r=((120.0f-(h-(int)Math.floor((h/60.0f))*60.0f))/180.0f)*Math.PI;
		r=(pixel_val[1]*Math.sqrt(3))/(2.0f*Math.sin(r));

		double h_c=(h/180.0f)*Math.PI;

		lumaChroma[0]=pixel_val[2];
		lumaChroma[1]=r*Math.cos(h_c);
		// The sign is negated because toPolarHue maps z>0 to 360-hue.
		lumaChroma[2]=-r*Math.sin(h_c);

		double[] res=MatrixOperations.multiply(ColorMatrix.inverseMatrix,lumaChroma);
		lumaChroma=null;

		res[0]=ColorConverter.clamp(res[0], max);
		res[1]=ColorConverter.clamp(res[1], max);
		res[2]=ColorConverter.clamp(res[2], max);
		return res;
	}

	/**
	 * Converts a pixel value from direct X,Y,Z color coordinates to RGB value (by using Inverse RGBtoXyz Matrix)
	 * @param pixel_val array of doubles containing one pixel's (X,Y,Z) values at indices 2 to 4
	 * @param max maximum representable value
	 * @return an array of doubles containing one pixel's (r,g,b) color values, clamped to maximum representative value <code>max</code>
	 */
	public static double[] convertDirect(double[] pixel_val, double max) {
		// Indices 2-4 match the (x,y,z) slots returned by ColorMatrix.toPolarHue.
		// ColorMatrix.initMatrices must have run first.
		double[] lumaChroma= {pixel_val[2], pixel_val[3], pixel_val[4]};
		double[] res=MatrixOperations.multiply(ColorMatrix.inverseMatrix, lumaChroma);
		lumaChroma=null;
		
		res[0]=ColorConverter.clamp(res[0], max);
		res[1]=ColorConverter.clamp(res[1], max);
		res[2]=ColorConverter.clamp(res[2], max);
		return res;
	}
}
