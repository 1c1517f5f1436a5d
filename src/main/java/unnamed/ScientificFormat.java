/*
 * Tries scientific notation with more fraction digits until the text is exactly width long; zero
 * gives a fixed string, and width 0 or less gives null.
 */
package unnamed;

//format numbers to fit within a certain width
public class ScientificFormat {
	public static String formatFixedWidth(double value, int width) {
		String output = null;
		if (value==0){
			return "0        ";
		}
	    for(int i=0;i<width;i++) {
	        String s = String.format("%."+i+"E", value);
	        if (value > 0){
	        	s=" "+s;
	        }
	        output=s;
	        if(s.length() == width) {
	           return s;
	        }
	    }
	    return(output);
	}
}
