/*
 * Turns a Bayer pattern string into an array giving the colour channel for each pattern position.
 * A string that contains "GGGG" or "GBRGGBGR" selects one of three 36-entry tables by exact match.
 * Any other string is matched on its first four characters against four 2x2 layouts. Unmatched
 * input keeps the default {0,1,1,2}, and null throws at the first contains call.
 */
package unnamed;

public class BayerChannelMap {
	
	//Maps each position of the Bayer pattern to its colour channel (0 = R, 1 = G, 2 = B)
	public static int[] channelMap(String bayerPattern) {
		
		int[] channel = {0,1,1,2};
		
		if(bayerPattern.contains("GGGG") || bayerPattern.contains("GBRGGBGR")) {
			
			if(bayerPattern.equals("RBGGGGBRGGGGRBGG")) {
				
				channel = new int[]{0,2,1,2,0,1,1,1,0,1,1,2,1,1,2,1,1,0,2,0,1,0,2,1,1,1,2,1,1,0,1,1,0,1,1,2};
				
			} else if(bayerPattern.equals("GBRGGBGRBGGRGBRG")) {
				
				channel = new int[]{1,2,1,1,0,1,0,1,0,2,1,2,1,2,1,1,0,1,1,0,1,1,2,1,2,1,2,0,1,0,1,0,1,1,2,1};
				
			} else if(bayerPattern.equals("GGGGBRGGGGRBGGGG")) {
				
				channel = new int[]{1,1,0,1,1,2,1,1,2,1,1,0,2,0,1,0,2,1,1,1,2,1,1,0,1,1,0,1,1,2,0,2,1,2,0,1};

			}//
		} else {

			int[] BGGR = {2,1,1,0};
			
			//Only the first 2x2 block of the pattern is used
			String newBayer = null;

			// Example: "RGGBRGGB" is cut to "RGGB", while strings of four characters or fewer are
			// compared whole.
			if(bayerPattern.length() > 4) {

				newBayer = bayerPattern.substring(0,4);

			} else {

				newBayer = bayerPattern;

			}//
			if(newBayer.equals("RGGB")) {

				channel = new int[]{0,1,1,2};

			} else if(newBayer.equals("GBRG")) {

				channel = new int[]{1,2,0,1};

			} else if(newBayer.equals("BGGR")) {

				channel = BGGR;

			} else if(newBayer.equals("GRBG")) { 			

				channel = new int[]{1,0,2,1};

			}//
			newBayer = null;
		}//
		return channel;
		
	}//
}//
