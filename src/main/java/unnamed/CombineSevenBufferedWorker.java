package unnamed;

/**
 * CombineWorker row worker for 7 images: mixes the rows [start, end) of the owner's images into combinedImage, through the rasters (see CombineRowWorker).
 */
class CombineSevenBufferedWorker extends CombineRowWorker {

	CombineSevenBufferedWorker(CombineWorker owner, int start, int end, String name) {
		super(owner, start, end, name, 7, false);
	}
}
