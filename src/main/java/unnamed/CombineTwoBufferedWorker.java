package unnamed;

/**
 * CombineWorker row worker for 2 images: mixes the rows [start, end) of the owner's images into combinedImage, through the rasters (see CombineRowWorker).
 */
class CombineTwoBufferedWorker extends CombineRowWorker {

	CombineTwoBufferedWorker(CombineWorker owner, int start, int end, String name) {
		super(owner, start, end, name, 2, false);
	}
}
