package unnamed;

/**
 * CombineWorker row worker for 5 images: mixes the index range [start, end) of the owner's float arrays floats1..floats5 into combinedFloats (see CombineRowWorker).
 */
class CombineFiveFloatWorker extends CombineRowWorker {

	CombineFiveFloatWorker(CombineWorker owner, int start, int end, String name) {
		// Five images, float path: reads floats1..floats5 by flat pixel index.
		super(owner, start, end, name, 5, true);
	}
}
