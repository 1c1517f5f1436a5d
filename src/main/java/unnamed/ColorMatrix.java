package unnamed;

/**
 * Class that stores a static RGB-to-luma/chroma color conversion matrix and its inverse
 */
public class ColorMatrix {
	public static double[][] rgbToLumaChromaMatrix;
	public static double[][] inverseMatrix;
	
	/**
	 * Initializes rgbToLumaChromaMatrix and its inverse
	 */
	public static void initMatrices() {
		ColorMatrix.rgbToLumaChromaMatrix=new double[3][3];

		// Row 0 holds the luma weights. Rows 1 and 2 are the two chroma-plane axes used for the
		// hue angle.
		ColorMatrix.rgbToLumaChromaMatrix[0][0]=0.2125;
		ColorMatrix.rgbToLumaChromaMatrix[0][1]=0.7154;
		ColorMatrix.rgbToLumaChromaMatrix[0][2]=0.0721;

		ColorMatrix.rgbToLumaChromaMatrix[1][0]=1;
		ColorMatrix.rgbToLumaChromaMatrix[1][1]=-0.5;
		ColorMatrix.rgbToLumaChromaMatrix[1][2]=-0.5;

		ColorMatrix.rgbToLumaChromaMatrix[2][0]=0;
		ColorMatrix.rgbToLumaChromaMatrix[2][1]=-Math.sqrt(3)/2;
		ColorMatrix.rgbToLumaChromaMatrix[2][2]=Math.sqrt(3)/2;
		
		// The inverse is used by ColorConverter, so this method must run before any conversion.
		ColorMatrix.inverseMatrix=MatrixOperations.inverse(ColorMatrix.rgbToLumaChromaMatrix);
	}

	/**
	 * Converts pixel RGB values to an array of pixel values (H,C,L), where H is hue, C is chroma and L is luma
	 * @param rgbVals array of doubles containing one pixel's (r,g,b) values
	 * @return an array of doubles containing one pixel's (h,c,l) color values where h is hue in degrees(0 - 360, -1 for grey), c is chroma and l is lightness.
	 * Indices 2 to 4 hold the internal color values (x,y,z), index 5 the internal sqrt(y^2+z^2) value.
	 */
	public static double[] toPolarHue(double[] rgbVals) {
		double[] lumaChroma=MatrixOperations.multiply(ColorMatrix.rgbToLumaChromaMatrix, rgbVals);

		double chroma=Math.sqrt(lumaChroma[1]*lumaChroma[1]+lumaChroma[2]*lumaChroma[2]);
		double hue;
		double hexChroma;


		if(chroma!=0) {
			// acos gives 0-180 degrees. A positive z mirrors the result to 180-360, giving a full
			// circle.
			hue=(Math.acos(lumaChroma[1]/chroma)/Math.PI)*180.0f;

			if(lumaChroma[2]>0)
				hue=360-hue;

			// This rescales the radial chroma to hexagonal chroma. The angle term is 120 minus
			// (hue mod 60); at hue 30 the result is 2c/sqrt(3), about 1.155c.
			hexChroma=2*chroma*Math.sin(((120.0f-(hue-(int)Math.floor((hue/60.0f))*60.0f))/180.0f)*Math.PI)/Math.sqrt(3);
		} else {
			// Zero chroma has no defined hue, so -1 marks grey for HueBlendTable and
			// ColorConverter.
			hue=-1;
			hexChroma=0.0;
		}

		// HUE, CHROMA, INTERNAL COLOR VALUES(x,y,z) and SQRT(Y^2+Z^2)
		double[] res= {hue, hexChroma, lumaChroma[0], lumaChroma[1], lumaChroma[2], chroma};
		lumaChroma=null;
		
		return res;
	}
}
