/*
 * Cuts values to five decimals, truncating toward zero after a one-millionth nudge away from zero,
 * e.g. 0.123456 gives 0.12345.
 */
package unnamed;

	public class RoundingUtil {
	
		public static double roundToFiveDecimals(double d) {
			if(d>0){
				d=d+0.000001;
			}else{
				d=d-0.000001;
			}
	        return (long)(d*100000) / 100000.0;//100000.0 is necessary
		}
		
		public static float roundToFiveDecimals(float f) {
			if(f>0.0f){
				f=f+0.000001f;
			}else{
				f=f-0.000001f;
			}
	        return (long)(f*100000.0f) / 100000.0f;//100000.0f is necessary
		}
	
	}
