package unnamed;

/**
 * CombineWorker row worker for 3 images: mixes the index range [start, end) of the owner's float arrays floats1..floats3 into combinedFloats (see CombineRowWorker).
 */
class CombineThreeFloatWorker extends CombineRowWorker {

	CombineThreeFloatWorker(CombineWorker owner, int start, int end, String name) {
		super(owner, start, end, name, 3, true);
	}
}
