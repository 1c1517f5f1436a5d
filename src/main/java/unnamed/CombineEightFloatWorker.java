package unnamed;

/**
 * CombineWorker row worker for 8 images: mixes the index range [start, end) of the owner's float arrays floats1..floats8 into combinedFloats (see CombineRowWorker).
 */
class CombineEightFloatWorker extends CombineRowWorker {

	CombineEightFloatWorker(CombineWorker owner, int start, int end, String name) {
		// Eight images, float path: reads floats1..floats8 by flat pixel index.
		super(owner, start, end, name, 8, true);
	}
}
