package unnamed;

/**
 * CombineWorker row worker for 3 images: mixes the rows [start, end) of the owner's images into combinedImage, through the rasters (see CombineRowWorker).
 */
class CombineThreeBufferedWorker extends CombineRowWorker {

	CombineThreeBufferedWorker(CombineWorker owner, int start, int end, String name) {
		super(owner, start, end, name, 3, false);
	}
}
