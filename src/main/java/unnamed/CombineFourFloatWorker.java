package unnamed;

/**
 * CombineWorker row worker for 4 images: mixes the index range [start, end) of the owner's float arrays floats1..floats4 into combinedFloats (see CombineRowWorker).
 */
class CombineFourFloatWorker extends CombineRowWorker {

	CombineFourFloatWorker(CombineWorker owner, int start, int end, String name) {
		// Four images, float path: reads floats1..floats4 by flat pixel index.
		super(owner, start, end, name, 4, true);
	}
}
