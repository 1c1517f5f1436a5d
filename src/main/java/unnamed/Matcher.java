package unnamed;

/**
 * Chooses the sample (tile) size of the Local Normalization Correction for a degree: the local
 * locations are measured in square tiles of this size, and every frame must hold enough tiles
 * for the polynomial of that degree to be fitted from its overlaps with the other frames.
 */
class Matcher
{
	/** Tiles each frame needs per polynomial term. */
	private static final int SAMPLES_PER_TERM = 4;
	/** Tiles smaller than this give no stable local median. */
	private static final int MIN_SIZE = 16;
	/** Larger tiles no longer follow the gradients. */
	private static final int MAX_SIZE = 256;

	/**
	 * Returns the tile size in pixels for the LNC degree (one of Catalog.models) of frameCount
	 * frames of width x height, or -1 when there is none: no LNC degree, fewer than two frames,
	 * or a smallest frame (centers[frame][2] is its area in pixels) too small for the degree.
	 */
	static int match(int width, int height, int frameCount, String degree, double[][] centers)
	{
		// Catalog.models[0] and any unknown name leave -1. degree must not be null.
		int polynomialDegree = -1;
		if (degree.equals(Catalog.models[1])) {
			polynomialDegree = 1;
		} else if (degree.equals(Catalog.models[2])) {
			polynomialDegree = 2;
		} else if (degree.equals(Catalog.models[3])) {
			polynomialDegree = 4;
		} else if (degree.equals(Catalog.models[4])) {
			polynomialDegree = 6;
		} else if (degree.equals(Catalog.models[5])) {
			polynomialDegree = 8;
		}
		if (polynomialDegree < 0 || frameCount < 2 || centers == null) {
			return -1;
		}

		// Number of terms of a two-variable polynomial: degree 2 gives 6, degree 8 gives 45.
		int terms = (polynomialDegree + 1) * (polynomialDegree + 2) / 2;

		// the smallest frame area in the composition decides
		double smallestArea = (double) width * (double) height;
		// Starts from the full frame area, so only smaller recorded areas count. Null entries and
		// frames beyond centers.length are skipped.
		for (int f = 0; f < frameCount && f < centers.length; f++) {
			if (centers[f] != null && centers[f][2] < smallestArea) {
				smallestArea = centers[f][2];
			}
		}

		// Side of a square tile such that the smallest frame holds four tiles per term. Example:
		// 4,000,000 pixels at degree 8 gives sqrt(4,000,000 / 180) = 149. At degree 2 the result
		// of 408 is capped to 256.
		int size = (int) Math.floor(Math.sqrt(smallestArea / (SAMPLES_PER_TERM * terms)));
		if (size > MAX_SIZE) {
			size = MAX_SIZE;
		}
		if (size < MIN_SIZE) {
			return -1;
		}
		return size;
	}
}
