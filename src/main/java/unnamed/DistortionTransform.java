package unnamed;

/*
  Radial distortion correction of pixel positions: the radial-only model of the registration
  (ten parameters), next to the radial-tangential model of Distortion (sixteen parameters).

  Parameter layout: principal point at 0 and 1, the radial polynomial in r (constant term at 2,
  r at 3 up to r^6 at 8) and the scaling radius at 9, where r is the distance to the principal
  point divided by the scaling radius. A zero scaling radius means no distortion. A set with an
  inverse carries it in the same layout at 10 to 19.
*/

public class DistortionTransform {

	/*
	         Radial distortion correction of one point: the offset to the principal point is
	         scaled by the radial polynomial.
	*/

	public static void applyRadial(double[] dParams, double[] sourceCoord, double[] destCoord) {
		if (dParams[9] != 0) { // scaling radius; zero means no distortion
			double dX = (sourceCoord[0] - dParams[0]); // distance to principal point
			double dY = (sourceCoord[1] - dParams[1]);
			double xy = Math.sqrt(dX * dX + dY * dY) / dParams[9]; // r with scaling

			// A constant term of 1 with all other terms 0 leaves every point where it is.
			double korr = dParams[2] + dParams[3] * xy + dParams[4] * xy * xy + dParams[5] * xy * xy * xy
								+ dParams[6] * xy * xy * xy * xy + dParams[7] * xy * xy * xy * xy * xy
								+ dParams[8] * xy * xy * xy * xy * xy * xy;

			// destCoord may be the same array as sourceCoord, since dX and dY are read before any
			// write.
			destCoord[0] = dParams[0] + korr * dX;
			destCoord[1] = dParams[1] + korr * dY;
			}
		else {
			destCoord[0] = sourceCoord[0];
			destCoord[1] = sourceCoord[1];
			}
		}


	/**
	 * Same formula as applyRadial(), applied per point; destCoord must have at least as many rows
	 * as sourceCoord.
	 */
	public static void transformPoints(double[] dParams, double[][] sourceCoord, double[][] destCoord) {
		// The length follows sourceCoord. Extra rows of destCoord are left untouched.
		for (int i = 0; i < sourceCoord.length; i++) {
			applyRadial(dParams, sourceCoord[i], destCoord[i]);
			}
		}


	/**
	 * Uses the second parameter block, indices 10 to 19 (the inverse), laid out like 0 to 9, so
	 * dParams needs at least 20 entries. sourceSize, when given, is {minX, maxX, minY, maxY};
	 * points outside get Double.MAX_VALUE in both coordinates. null skips bounds checking.
	 */
	public static void applyRadialClipped(double[] dParams, double[] sourceCoord, double[] sourceSize, double[] destCoord) {
		if (dParams[19] != 0) { // scaling radius of the second param set; zero means no distortion
			// Bounds are checked only when the inverse is set. With a zero radius, every point
			// passes unchanged.
			if (sourceSize != null) {
				// The limits are inclusive, so a point exactly on an edge is still transformed.
				if (sourceCoord[0] < sourceSize[0] || sourceCoord[0] > sourceSize[1] || sourceCoord[1] < sourceSize[2] || sourceCoord[1] > sourceSize[3]) {
					destCoord[0] = Double.MAX_VALUE;  // return outlier coordinate (off-limit)
					destCoord[1] = Double.MAX_VALUE;
					return;
					}
				}
			double dX = (sourceCoord[0] - dParams[10]); // distance to principal point
			double dY = (sourceCoord[1] - dParams[11]);
			double xy = Math.sqrt(dX * dX + dY * dY) / dParams[19]; // r with scaling

			double korr = dParams[12] + dParams[13] * xy + dParams[14] * xy * xy + dParams[15] * xy * xy * xy
								+ dParams[16] * xy * xy * xy * xy + dParams[17] * xy * xy * xy * xy * xy
								+ dParams[18] * xy * xy * xy * xy * xy * xy;

			destCoord[0] = dParams[10] + korr * dX;
			destCoord[1] = dParams[11] + korr * dY;
			}
		else {
			destCoord[0] = sourceCoord[0];
			destCoord[1] = sourceCoord[1];
			}
		}
	}
