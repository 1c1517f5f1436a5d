package unnamed;

/**
 * CombineWorker row worker for 2 images: mixes the index range [start, end) of the owner's float arrays floats1..floats2 into combinedFloats (see CombineRowWorker).
 */
class CombineTwoFloatWorker extends CombineRowWorker {

	CombineTwoFloatWorker(CombineWorker owner, int start, int end, String name) {
		// Two images; the mixing over [start, end) is done in CombineRowWorker.
		super(owner, start, end, name, 2, true);
	}
}
