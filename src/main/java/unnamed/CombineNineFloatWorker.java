package unnamed;

/**
 * CombineWorker row worker for 9 images: mixes the index range [start, end) of the owner's float arrays floats1..floats9 into combinedFloats (see CombineRowWorker).
 */
class CombineNineFloatWorker extends CombineRowWorker {

	CombineNineFloatWorker(CombineWorker owner, int start, int end, String name) {
		// Nine images, float path: uses all of floats1..floats9, the shared body's maximum.
		super(owner, start, end, name, 9, true);
	}
}
