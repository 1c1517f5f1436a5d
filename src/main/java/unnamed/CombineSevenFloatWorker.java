package unnamed;

/**
 * CombineWorker row worker for 7 images: mixes the index range [start, end) of the owner's float arrays floats1..floats7 into combinedFloats (see CombineRowWorker).
 */
class CombineSevenFloatWorker extends CombineRowWorker {

	CombineSevenFloatWorker(CombineWorker owner, int start, int end, String name) {
		super(owner, start, end, name, 7, true);
	}
}
