/*
 * Maps a pixel's hue and chroma to blend weights over six hue channels spaced 60 degrees apart,
 * plus neutral and alpha entries. setScale must be called before computeWeights, since the static
 * scale and its derived threshold are shared by every caller, and a scale of -1 makes
 * computeWeights return null; reset restores that state. For a coloured pixel the three channels
 * nearest its hue each get 1 minus their angular distance over 90 degrees, and weak chroma moves
 * part of the weight onto the neutral entries.
 */
package unnamed;

public class HueBlendTable {
	/**
	 * Channel indices written into the result pairs; channelNone carries the neutral share and
	 * channelAlpha always closes the array with weight 1.
	 */
	private static int channelRed=0;
	private static int channelYellow=1;
	private static int channelGreen=2;
	private static int channelCyan=3;
	private static int channelBlue=4;
	private static int channelMagenta=5;
	private static int channelNone=6;
	private static int channelAlpha=7;
	
	/**
	 * Hue angle in degrees of each channel; weights fall linearly with distance from these,
	 * reaching zero 90 degrees away.
	 */
	private static double redAngle=0.0;
	private static double yellowAngle=60.0;
	private static double greenAngle=120.0;
	private static double cyanAngle=180.0;
	private static double blueAngle=240.0;
	private static double magentaAngle=300.0;
	
	/**
	 * -1 marks the scale as unset; computeWeights checks only scale, so threshold matters only
	 * after setScale.
	 */
	private static double scale=-1.0;
	private static double threshold=-1.0;
	
	/**
	 * Threshold is twice the scale: with scale 0.1, pixels whose chroma is at least 0.2 get full
	 * hue weights. Passing -1 leaves computeWeights returning null, as after reset.
	 */
	public static void setScale(double scale) {
		HueBlendTable.scale=scale;
		HueBlendTable.threshold=2.0*HueBlendTable.scale;
	}
	
	public static void reset() {
		HueBlendTable.scale=-1.0;
		HueBlendTable.threshold=-1.0;
	}
	
	/**
	 * Computes Hue Blend weights depending on the h(ue) value. Grey pixels (h=-1) put their weight on the neutral channel.
	 * @param a array of doubles containing one pixel's (h, s) value
	 * @return an array of 12 entries holding (channel, weight) pairs, or null if the scale is not set
	 */
	public static Object[] computeWeights(double[] a) {
		//Check if scale is initialized
		if(HueBlendTable.scale==-1.0)
			return null;
		
		// Five (channel, weight) pairs in slots 0 to 9, then the alpha pair in slots 10 and 11. If
		// the hue is neither -1 nor within 0 to 360, slots 0 to 9 stay null.
		Object[] res=new Object[12];
		
		//Check if pixel is "red"
		if(a[0]>=0.0&&a[0]<30.0) {
			// Strong chroma: weights depend on hue alone and the neutral pairs get 0. Hue 20 gives
			// red 1-20/90=0.778, yellow 1-40/90=0.556 and magenta 0.111.
			if(a[1]>=HueBlendTable.threshold) {
				res[0]=HueBlendTable.channelRed;
				res[1]=1.0-Math.abs((a[0]-HueBlendTable.redAngle)/90.0);
				res[2]=HueBlendTable.channelYellow;
				res[3]=1.0-Math.abs((a[0]-HueBlendTable.yellowAngle)/90.0);
				res[4]=HueBlendTable.channelMagenta;
				// Magenta sits at 300, which is 60 degrees below 0, so its distance is hue plus
				// 60; at hue 0 that is 60 and the weight 0.333.
				res[5]=1.0-Math.abs((-a[0]-(360.0-HueBlendTable.magentaAngle))/90.0);
				res[6]=HueBlendTable.channelNone;
				res[7]=0.0;
				res[8]=HueBlendTable.channelNone;
				res[9]=0.0;
			} else {
				// Chroma below threshold scales all hue weights by w, which lies between 0 and 1
				// for non-negative chroma: with threshold 0.2 and chroma 0.05, w is 0.25.
				double w=a[1]/HueBlendTable.threshold;
				res[0]=HueBlendTable.channelRed;
				res[1]=(1.0-Math.abs((a[0]-HueBlendTable.redAngle)/90.0))*w;
				res[2]=HueBlendTable.channelYellow;
				res[3]=(1.0-Math.abs((a[0]-HueBlendTable.yellowAngle)/90.0))*w;
				res[4]=HueBlendTable.channelMagenta;
				res[5]=(1.0-Math.abs((-a[0]-(360.0-HueBlendTable.magentaAngle))/90.0))*w;
				res[6]=HueBlendTable.channelNone;
				// The removed share 1-w is split evenly over the two neutral pairs, 0.375 each in
				// the example above, so a nearly grey pixel leans on the neutral channel.
				res[7]=(1.0-w)*0.5;
				res[8]=HueBlendTable.channelNone;
				res[9]=(1.0-w)*0.5;
			}
		} else if(a[0]>=30.0&&a[0]<90.0) { //Check if pixel is "yellow"
			// Sector 30 to 90 centred on yellow: hue 45 gives red 0.5, yellow 0.833 and green
			// 0.167.
			if(a[1]>=HueBlendTable.threshold) {
				res[0]=HueBlendTable.channelRed;
				res[1]=1.0-Math.abs((a[0]-HueBlendTable.redAngle)/90.0);
				res[2]=HueBlendTable.channelYellow;
				res[3]=1.0-Math.abs((a[0]-HueBlendTable.yellowAngle)/90.0);
				res[4]=HueBlendTable.channelGreen;
				res[5]=1.0-Math.abs((a[0]-HueBlendTable.greenAngle)/90.0);
				res[6]=HueBlendTable.channelNone;
				res[7]=0.0;
				res[8]=HueBlendTable.channelNone;
				res[9]=0.0;
			} else {
				double w=a[1]/HueBlendTable.threshold;
				res[0]=HueBlendTable.channelRed;
				res[1]=(1.0-Math.abs((a[0]-HueBlendTable.redAngle)/90.0))*w;
				res[2]=HueBlendTable.channelYellow;
				res[3]=(1.0-Math.abs((a[0]-HueBlendTable.yellowAngle)/90.0))*w;
				res[4]=HueBlendTable.channelGreen;
				res[5]=(1.0-Math.abs((a[0]-HueBlendTable.greenAngle)/90.0))*w;
				res[6]=HueBlendTable.channelNone;
				res[7]=(1.0-w)*0.5;
				res[8]=HueBlendTable.channelNone;
				res[9]=(1.0-w)*0.5;
			}
		} else if(a[0]>=90.0&&a[0]<150.0) { //Check if pixel is "green"
			if(a[1]>=HueBlendTable.threshold) {
				res[0]=HueBlendTable.channelYellow;
				res[1]=1.0-Math.abs((a[0]-HueBlendTable.yellowAngle)/90.0);
				res[2]=HueBlendTable.channelGreen;
				res[3]=1.0-Math.abs((a[0]-HueBlendTable.greenAngle)/90.0);
				res[4]=HueBlendTable.channelCyan;
				res[5]=1.0-Math.abs((a[0]-HueBlendTable.cyanAngle)/90.0);
				res[6]=HueBlendTable.channelNone;
				res[7]=0.0;
				res[8]=HueBlendTable.channelNone;
				res[9]=0.0;
			} else {
				double w=a[1]/HueBlendTable.threshold;
				res[0]=HueBlendTable.channelYellow;
				res[1]=(1.0-Math.abs((a[0]-HueBlendTable.yellowAngle)/90.0))*w;
				res[2]=HueBlendTable.channelGreen;
				res[3]=(1.0-Math.abs((a[0]-HueBlendTable.greenAngle)/90.0))*w;
				res[4]=HueBlendTable.channelCyan;
				res[5]=(1.0-Math.abs((a[0]-HueBlendTable.cyanAngle)/90.0))*w;
				res[6]=HueBlendTable.channelNone;
				res[7]=(1.0-w)*0.5;
				res[8]=HueBlendTable.channelNone;
				res[9]=(1.0-w)*0.5;
			}
		} else if(a[0]>=150.0&&a[0]<210.0) { //Check if pixel is "cyan"
			if(a[1]>=HueBlendTable.threshold) {
				res[0]=HueBlendTable.channelGreen;
				res[1]=1.0-Math.abs((a[0]-HueBlendTable.greenAngle)/90.0);
				res[2]=HueBlendTable.channelCyan;
				res[3]=1.0-Math.abs((a[0]-HueBlendTable.cyanAngle)/90.0);
				res[4]=HueBlendTable.channelBlue;
				res[5]=1.0-Math.abs((a[0]-HueBlendTable.blueAngle)/90.0);
				res[6]=HueBlendTable.channelNone;
				res[7]=0.0;
				res[8]=HueBlendTable.channelNone;
				res[9]=0.0;
			} else {
				double w=a[1]/HueBlendTable.threshold;
				res[0]=HueBlendTable.channelGreen;
				res[1]=(1.0-Math.abs((a[0]-HueBlendTable.greenAngle)/90.0))*w;
				res[2]=HueBlendTable.channelCyan;
				res[3]=(1.0-Math.abs((a[0]-HueBlendTable.cyanAngle)/90.0))*w;
				res[4]=HueBlendTable.channelBlue;
				res[5]=(1.0-Math.abs((a[0]-HueBlendTable.blueAngle)/90.0))*w;
				res[6]=HueBlendTable.channelNone;
				res[7]=(1.0-w)*0.5;
				res[8]=HueBlendTable.channelNone;
				res[9]=(1.0-w)*0.5;
			}
		} else if(a[0]>=210.0&&a[0]<270.0) { //Check if pixel is "blue"
			if(a[1]>=HueBlendTable.threshold) {
				res[0]=HueBlendTable.channelCyan;
				res[1]=1.0-Math.abs((a[0]-HueBlendTable.cyanAngle)/90.0);
				res[2]=HueBlendTable.channelBlue;
				res[3]=1.0-Math.abs((a[0]-HueBlendTable.blueAngle)/90.0);
				res[4]=HueBlendTable.channelMagenta;
				res[5]=1.0-Math.abs((a[0]-HueBlendTable.magentaAngle)/90.0);
				res[6]=HueBlendTable.channelNone;
				res[7]=0.0;
				res[8]=HueBlendTable.channelNone;
				res[9]=0.0;
			} else {
				double w=a[1]/HueBlendTable.threshold;
				res[0]=HueBlendTable.channelCyan;
				res[1]=(1.0-Math.abs((a[0]-HueBlendTable.cyanAngle)/90.0))*w;
				res[2]=HueBlendTable.channelBlue;
				res[3]=(1.0-Math.abs((a[0]-HueBlendTable.blueAngle)/90.0))*w;
				res[4]=HueBlendTable.channelMagenta;
				res[5]=(1.0-Math.abs((a[0]-HueBlendTable.magentaAngle)/90.0))*w;
				res[6]=HueBlendTable.channelNone;
				res[7]=(1.0-w)*0.5;
				res[8]=HueBlendTable.channelNone;
				res[9]=(1.0-w)*0.5;
			}
		} else if(a[0]>=270.0&&a[0]<330.0) { //Check if pixel is "magenta"
			if(a[1]>=HueBlendTable.threshold) {
				res[0]=HueBlendTable.channelBlue;
				res[1]=1.0-Math.abs((a[0]-HueBlendTable.blueAngle)/90.0);
				res[2]=HueBlendTable.channelMagenta;
				res[3]=1.0-Math.abs((a[0]-HueBlendTable.magentaAngle)/90.0);
				res[4]=HueBlendTable.channelRed;
				// Red is measured as 360 here so its distance stays small near the circle's upper
				// end: hue 320 gives red 1-40/90=0.556 rather than a negative weight.
				res[5]=1.0-Math.abs((a[0]-(360.0+HueBlendTable.redAngle))/90.0);
				res[6]=HueBlendTable.channelNone;
				res[7]=0.0;
				res[8]=HueBlendTable.channelNone;
				res[9]=0.0;
			} else {
				double w=a[1]/HueBlendTable.threshold;
				res[0]=HueBlendTable.channelBlue;
				res[1]=(1.0-Math.abs((a[0]-HueBlendTable.blueAngle)/90.0))*w;
				res[2]=HueBlendTable.channelMagenta;
				res[3]=(1.0-Math.abs((a[0]-HueBlendTable.magentaAngle)/90.0))*w;
				res[4]=HueBlendTable.channelRed;
				res[5]=(1.0-Math.abs((a[0]-(360.0+HueBlendTable.redAngle))/90.0))*w;
				res[6]=HueBlendTable.channelNone;
				res[7]=(1.0-w)*0.5;
				res[8]=HueBlendTable.channelNone;
				res[9]=(1.0-w)*0.5;
			}
		} else if(a[0]>=330.0&&a[0]<=360.0) { //Upper end of the hue circle, next to "red"
			if(a[1]>=HueBlendTable.threshold) {
				res[0]=HueBlendTable.channelMagenta;
				res[1]=1.0-Math.abs((a[0]-HueBlendTable.magentaAngle)/90.0);
				res[2]=HueBlendTable.channelRed;
				res[3]=1.0-Math.abs((a[0]-(360.0+HueBlendTable.redAngle))/90.0);
				res[4]=HueBlendTable.channelYellow;
				// Yellow is taken as 420 for the same wrap: hue 345 gives magenta 0.5, red 0.833
				// and yellow 1-75/90=0.167.
				res[5]=1.0-Math.abs((a[0]-(360.0+HueBlendTable.yellowAngle))/90.0);
				res[6]=HueBlendTable.channelNone;
				res[7]=0.0;
				res[8]=HueBlendTable.channelNone;
				res[9]=0.0;
			} else {
				double w=a[1]/HueBlendTable.threshold;
				res[0]=HueBlendTable.channelMagenta;
				res[1]=(1.0-Math.abs((a[0]-HueBlendTable.magentaAngle)/90.0))*w;
				res[2]=HueBlendTable.channelRed;
				res[3]=(1.0-Math.abs((a[0]-(360.0+HueBlendTable.redAngle))/90.0))*w;
				res[4]=HueBlendTable.channelYellow;
				res[5]=(1.0-Math.abs((a[0]-(360.0+HueBlendTable.yellowAngle))/90.0))*w;
				res[6]=HueBlendTable.channelNone;
				res[7]=(1.0-w)*0.5;
				res[8]=HueBlendTable.channelNone;
				res[9]=(1.0-w)*0.5;
			}
		} else if(a[0]==-1) {
			// Grey pixels (hue -1, as toPolarHue produces for zero chroma) put all weight on the
			// two neutral pairs, 0.5 each, regardless of chroma and threshold.
			res[0]=HueBlendTable.channelNone;
			res[1]=0.0;
			res[2]=HueBlendTable.channelNone;
			res[3]=0.0;
			res[4]=HueBlendTable.channelNone;
			res[5]=0.0;
			res[6]=HueBlendTable.channelNone;
			res[7]=0.5;
			res[8]=HueBlendTable.channelNone;
			res[9]=0.5;
		}
		
		// Every non-null result ends with alpha at weight 1, including grey pixels and hues
		// outside all sectors.
		res[10]=HueBlendTable.channelAlpha;
		res[11]=1.0;
		return res;
	}
}
