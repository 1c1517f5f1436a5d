package unnamed;

/**
 * CombineWorker row worker for 6 images: mixes the rows [start, end) of the owner's images into combinedImage, through the rasters (see CombineRowWorker).
 */
class CombineSixBufferedWorker extends CombineRowWorker {

	CombineSixBufferedWorker(CombineWorker owner, int start, int end, String name) {
		super(owner, start, end, name, 6, false);
	}
}
