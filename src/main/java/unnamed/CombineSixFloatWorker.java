package unnamed;

/**
 * CombineWorker row worker for 6 images: mixes the index range [start, end) of the owner's float arrays floats1..floats6 into combinedFloats (see CombineRowWorker).
 */
class CombineSixFloatWorker extends CombineRowWorker {

	CombineSixFloatWorker(CombineWorker owner, int start, int end, String name) {
		super(owner, start, end, name, 6, true);
	}
}
