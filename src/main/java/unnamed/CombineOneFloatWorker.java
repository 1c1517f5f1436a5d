package unnamed;

/**
 * CombineWorker row worker for one image: mixes the index range [start, end) of the owner's float arrays floats1..floats1 into combinedFloats (see CombineRowWorker).
 */
class CombineOneFloatWorker extends CombineRowWorker {

	CombineOneFloatWorker(CombineWorker owner, int start, int end, String name) {
		// One image, float path: reads floats1 only, by flat pixel index.
		super(owner, start, end, name, 1, true);
	}
}
