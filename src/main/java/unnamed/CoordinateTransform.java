package unnamed;

import static java.lang.Math.PI;
import static java.lang.Math.acos;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;

/**
 * Converts between pixel coordinates and angle pairs scaled by f; the caller supplies work arrays
 * that are overwritten.
 */
public class CoordinateTransform {
	
	// Convert (x,y) coords to spherical (azimuth, elevation, weight)
	public static void toAngles(
		double[][] R,
		double[][] K,
		double f,
		double[] xy,
		double[] out,
		double[][] Rt,
		double[] v,
		double[] tmp
	) {
		// v must hold three entries; the third is set to 1 so the point is homogeneous.
		v[0] = xy[0];
		v[1] = xy[1];
		v[2] = 1.0;
		RotationConverter.projectToUnit(MatrixOperations.multiply(R, v), v);
		v = MatrixOperations.multiply(K, v);
		// The value passed in as tmp is replaced by a new product array, so the caller's array is
		// not filled here.
		tmp = MatrixOperations.multiply(Rt, v);
		
		// cartesian (x, y, z) to spherical (az, el, weight)
		v[0] = tmp[2];
		v[1] = tmp[0];	// azimuth
		v[2] = -tmp[1];	// elevation (positive up)
		
		// convert to spherical coords
		tmp[0] = 1.0;
		// With tmp[0] at 1 this is acos of v[2] alone, which is NaN if v[2] lies outside -1 to 1.
		tmp[1] = acos(v[2] / tmp[0]);	// elevation - negative to center
		tmp[2] = atan2(v[1], v[0]);		// azimuth
		
		// Return (azimuth, elevation, weight) in degrees
		v[0] = (tmp[2] / PI) * 180 * f;
		// Subtracting PI/2 shifts the polar angle so 0 is the horizon; a polar angle of PI with f
		// of 1 gives 90.
		v[1] = ((tmp[1] - (PI/2)) / PI) * 180 * f;
		v[2] = 1.0;
		
		out[0] = v[0];
		out[1] = v[1];
	}
	
	// Convert spherical (azimuth, elevation) to (x,y) coords
	public static void fromAngles(
		double[][] R,
		double[][] K,
		double f,
		double[] ae,
		double[] out,
		double[][] Rt,
		double[] v,
		double[] tmp
	) {
		v[0] = 1.0;
		// Undoes the elevation step above: degrees over f back to radians, plus PI/2 to return to
		// a polar angle.
		v[1] = ae[1] * PI / (180 * f) + (PI/2);
		v[2] = ae[0] * PI / (180 * f);
		
		// convert from spherical to cartesian
		tmp[0] = v[0] * sin(v[1]) * cos(v[2]);
		tmp[1] = v[0] * sin(v[1]) * sin(v[2]);
		tmp[2] = v[0] * cos(v[1]);
		
		// Axis order is the reverse of toAngles, so the shared matrices see the same component
		// layout.
		v[0] = tmp[1];
		v[1] = -tmp[2];
		v[2] = tmp[0];
		double[] rotated = MatrixOperations.multiply(Rt, v);
		// The rotated vector is transformed in place before R maps it back to pixel coordinates.
		RotationConverter.projectToPlane(MatrixOperations.multiply(K, rotated), rotated);
		double[] result = MatrixOperations.multiply(R, rotated);
		out[0] = result[0];
		out[1] = result[1];
	}
}
