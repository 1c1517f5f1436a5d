package unnamed;

/*
  Adjust pixel positions for lens distortion.
  
  The first argument holds the params describing the distortion.
*/

public class Distortion {
	/**
	 * Identity parameter set: principal point 0,0, radial constant term 1.0, all other terms zero,
	 * and scaling radius (index 9) zero, so distort() leaves coordinates unchanged.
	 */
	public static final double[] distortionParams = new double[] {0, 0, 1.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0};


	/*
	         Distortion correction
	        
	         r is the distance to the principal point divided by the scaling radius.
	         The offset to the principal point is scaled by a polynomial in r (radial part),
	         the tangential terms p1, p2 are weighted by an even polynomial in r.
	*/

	public static void distort(double[] dParams, double[] sourceCoord, double[] destCoord) {
	    if(dParams[9] != 0) { // scaling radius; zero means no distortion
			double dX = (sourceCoord[0] - dParams[0]); // distance to principal point
			double dY = (sourceCoord[1] - dParams[1]);
			// Example: offset (30,40) with scaling radius 100 gives r = 50/100 = 0.5.
			double xy = Math.sqrt(dX * dX + dY * dY) / dParams[9]; // r with scaling			
			
			// With only index 2 set to 1.0 this is 1.0 for every r, so only the tangential terms
			// can move the point.
			double korr = dParams[2] + dParams[3] * xy + dParams[4] * xy * xy + dParams[5] * xy * xy * xy 
								+ dParams[6] * xy * xy * xy * xy + dParams[7] * xy * xy * xy * xy * xy 
								+ dParams[8] * xy * xy * xy * xy * xy * xy;
			
			double scaledX = dX / dParams[9]; // scaled  
			double scaledY = dY / dParams[9]; // scaled
			
			double tangentialWeight = 1.0 + dParams[12] * xy * xy + dParams[13] * xy * xy * xy * xy
						+ dParams[14] * xy * xy * xy * xy * xy * xy + dParams[15] * xy * xy * xy * xy * xy * xy * xy * xy;

			// Both tangential shifts are in scaled units, subtracted from the unscaled offset dX,
			// dY below.
			double p1 = (2.0 * dParams[10] * scaledX * scaledY + dParams[11] * (xy * xy + 2.0 * scaledX * scaledX)) * tangentialWeight;
			double p2 = (dParams[10] * (xy * xy + 2 * scaledY * scaledY) + 2.0 * dParams[11] * scaledX * scaledY) * tangentialWeight;

			// apply distortion
			destCoord[0] = dParams[0] + korr * (dX - p1 );
			// The radial factor multiplies the tangentially shifted offset, so tangential and
			// radial terms interact rather than add.
			destCoord[1] = dParams[1] + korr * (dY - p2 );
			}
		else { 
			// Zero scaling radius would divide by zero above, so the point is copied through
			// unchanged.
			destCoord[0] = sourceCoord[0];
			destCoord[1] = sourceCoord[1];
			}
		}




	/**
	 * Same formula as distort(), applied per point; destCoord must have at least as many rows as
	 * sourceCoord.
	 */
	public static void distortAll(double[] dParams, double[][] sourceCoord, double[][] destCoord) {  
		for(int i = 0; i < sourceCoord.length; i++) {
			// Checked per point though it never changes inside the loop; every point takes the
			// same branch.
			if(dParams[9] != 0) { // scaling radius; zero means no distortion
				double dX = (sourceCoord[i][0] - dParams[0]); // distance to principal point
				double dY = (sourceCoord[i][1] - dParams[1]);
				double xy = Math.sqrt(dX * dX + dY * dY) / dParams[9]; // r with scaling
		
				double korr = dParams[2] + dParams[3] * xy + dParams[4] * xy * xy + dParams[5] * xy * xy * xy 
									+ dParams[6] * xy * xy * xy * xy + dParams[7] * xy * xy * xy * xy * xy 
									+ dParams[8] * xy * xy * xy * xy * xy * xy;

				double scaledX = dX / dParams[9]; // scaled
				double scaledY = dY / dParams[9]; // scaled
		
				double tangentialWeight = 1.0 + dParams[12] * xy * xy + dParams[13] * xy * xy * xy * xy
								+ dParams[14] * xy * xy * xy * xy * xy * xy + dParams[15] * xy * xy * xy * xy * xy * xy * xy * xy;

				double p1 = (2.0 * dParams[10] * scaledX * scaledY + dParams[11] * (xy * xy + 2.0 * scaledX * scaledX)) * tangentialWeight;
				double p2 = (dParams[10] * (xy * xy + 2 * scaledY * scaledY) + 2.0 * dParams[11] * scaledX * scaledY) * tangentialWeight;

				// apply distortion
				destCoord[i][0] = dParams[0] + korr * (dX - p1 );
				destCoord[i][1] = dParams[1] + korr * (dY - p2 );
				}
			else {
				destCoord[i][0] = sourceCoord[i][0];
				destCoord[i][1] = sourceCoord[i][1];
				}
			}
		}



	/**
	 * Uses the second parameter block, indices 16 to 31, laid out like 0 to 15 in distort(), so
	 * dParams needs at least 32 entries. sourceSize, when given, is {minX, maxX, minY, maxY}; null
	 * skips bounds checking.
	 */
	public static void distortClipped(double[] dParams, double[]sourceCoord, double[] sourceSize, double[] destCoord) {
		if(dParams[25] != 0) { // scaling radius of the second param set; zero means no distortion
			if(sourceSize != null) {
				if(sourceCoord[0] < sourceSize[0] || sourceCoord[0] > sourceSize[1] || sourceCoord[1] < sourceSize[2] || sourceCoord[1] > sourceSize[3]) {
					// Points outside the bounds are marked with Double.MAX_VALUE in both
					// coordinates; callers must test for this value instead of using it as a
					// position.
					destCoord[0] = Double.MAX_VALUE;  // return outlier coordinate (off-limit)
					destCoord[1] = Double.MAX_VALUE;
					}
				else {
					double dX = (sourceCoord[0] - dParams[16]); // distance to principal point
					double dY = (sourceCoord[1] - dParams[17]);
					double xy = Math.sqrt(dX * dX + dY * dY) / dParams[25]; // r with scaling			

					double korr = dParams[18] + dParams[19] * xy + dParams[20] * xy * xy + dParams[21] * xy * xy * xy 
										+ dParams[22] * xy * xy * xy * xy + dParams[23] * xy * xy * xy * xy * xy 
										+ dParams[24] * xy * xy * xy * xy * xy * xy;
			
					double scaledX = dX / dParams[25]; // scaled
					double scaledY = dY / dParams[25]; // scaled
			
					double tangentialWeight = 1.0 + dParams[28] * xy * xy + dParams[29] * xy * xy * xy * xy
								+ dParams[30] * xy * xy * xy * xy * xy * xy + dParams[31] * xy * xy * xy * xy * xy * xy * xy * xy;
			
					double p1 = (2.0 * dParams[26] * scaledX * scaledY + dParams[27] * (xy * xy + 2.0 * scaledX * scaledX)) * tangentialWeight;
					double p2 = (dParams[26] * (xy * xy + 2.0 * scaledY * scaledY) + 2.0 * dParams[27] * scaledX * scaledY) * tangentialWeight;

// apply distortion
					destCoord[0] = dParams[16] + korr * (dX -  p1);
					destCoord[1] = dParams[17] + korr * (dY -  p2);
					}
				}
			else {
				double dX = (sourceCoord[0] - dParams[16]); // distance to principal point
				double dY = (sourceCoord[1] - dParams[17]);
				double xy = Math.sqrt(dX * dX + dY * dY) / dParams[25]; // r with scaling			
				
				double korr = dParams[18] + dParams[19] * xy + dParams[20] * xy * xy + dParams[21] * xy * xy * xy 
									+ dParams[22] * xy * xy * xy * xy + dParams[23] * xy * xy * xy * xy * xy 
									+ dParams[24] * xy * xy * xy * xy * xy * xy;

				double scaledX = dX / dParams[25]; // scaled
				double scaledY = dY / dParams[25]; // scaled
				
				double tangentialWeight = 1.0 + dParams[28] * xy * xy + dParams[29] * xy * xy * xy * xy
							+ dParams[30] * xy * xy * xy * xy * xy * xy + dParams[31] * xy * xy * xy * xy * xy * xy * xy * xy;

				double p1 = (2.0 * dParams[26] * scaledX * scaledY + dParams[27] * (xy * xy + 2.0 * scaledX * scaledX)) * tangentialWeight;
				double p2 = (dParams[26] * (xy * xy + 2.0 * scaledY * scaledY) + 2.0 * dParams[27] * scaledX * scaledY) * tangentialWeight;

				// apply distortion
				destCoord[0] = dParams[16] + korr * (dX -  p1);
				destCoord[1] = dParams[17] + korr * (dY -  p2);
				}
			}
		else {
			// Zero scaling radius copies the point even when it lies outside sourceSize.
			destCoord[0] = sourceCoord[0];
			destCoord[1] = sourceCoord[1];
			}
		}
	}
