/*
 * Packs three 2-D planes of the primitive type named by the FITS BITPIX value into a 3-element
 * array indexed [plane][row][column], the layout the converters' dimension-3 branches read. Only
 * the outer array is new: the planes are the same objects as source[0..2], so writes show through
 * both.
 */
package unnamed;

public class PlaneArrayFactory {
	public static Object createPlanes(int bitpix, Object[] source) {
		Object payload = null;
		if (bitpix == 8) {
			// Elements past index 2 are ignored; a shorter source throws, and a plane of the wrong
			// type fails the cast.
			byte[][][] planes3d = new byte[3][][];
			planes3d[0] = (byte[][]) source[0];
			planes3d[1] = (byte[][]) source[1];
			planes3d[2] = (byte[][]) source[2];
			source = null;
			payload = planes3d;
			planes3d = null;
		} else if (bitpix == 16) {
			short[][][] planes3d = new short[3][][];
			planes3d[0] = (short[][]) source[0];
			planes3d[1] = (short[][]) source[1];
			planes3d[2] = (short[][]) source[2];
			source = null;
			payload = planes3d;
			planes3d = null;
		} else if (bitpix == 32) {
			int[][][] planes3d = new int[3][][];
			planes3d[0] = (int[][]) source[0];
			planes3d[1] = (int[][]) source[1];
			planes3d[2] = (int[][]) source[2];
			source = null;
			payload = planes3d;
			planes3d = null;
		} else if (bitpix == -32) {
			float[][][] planes3d = new float[3][][];
			planes3d[0] = (float[][]) source[0];
			planes3d[1] = (float[][]) source[1];
			planes3d[2] = (float[][]) source[2];
			source = null;
			payload = planes3d;
			planes3d = null;
		} else if (bitpix == -64) {
			double[][][] planes3d = new double[3][][];
			planes3d[0] = (double[][]) source[0];
			planes3d[1] = (double[][]) source[1];
			planes3d[2] = (double[][]) source[2];
			source = null;
			payload = planes3d;
			planes3d = null;
		}
		// Any other BITPIX returns null.
		return payload;
	}
}
